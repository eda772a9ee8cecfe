/*
 * Shows a text field and a button that both open a single-choice dialog over options. Each option
 * is a pair of a stored value and its display text. Picking an option stores the pair's first
 * element in value. The value setter redraws the field and, once initialized, calls onChange and
 * the form's triggerHiddenChecks. Values are matched to options through valueChecker, which
 * defaults to ==.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

class SelectInput : FormInput {
    override var layout: View? = null

    private var layoutId: Int = R.id.labelView
    private var editButtonId: Int = R.id.editButton
    private var editButton: TextInputEditText? = null
    private var dialog: AlertDialog? = null
    private var downButton: ImageButton? = null

    override var value: Any? = null
        set(value) {
            val oldValue = field
            field = value
            refreshDisplay()

            if (initialized) {
                onChange(oldValue, value)
                section?.form?.triggerHiddenChecks()
            }
        }
    var initialValue: Any? = null
    /**
     * Receives an option's first element and the value being looked up. Replace it to match values
     * that == would not treat as equal.
     */
    var valueChecker: (Any?, Any?) -> Boolean = {a, b -> a == b}
    var options: List<Pair<Any?, String>> = mutableListOf()
        set(options) {
            field = options
            if (this.optionIndexWithValue(value) == -1) {
                value = null
            }
        }
    val displayOptions: Array<String>
        get() {
            return options.map { it.second }.toTypedArray()
        }

    constructor(
        label: String,
        tag: Int
    ): this() {
        this.label = label
        this.tag = tag
    }

    constructor(): super()

    override val resourceId: Int
        get() { return R.layout.form_input_select }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        val container = section!!.form.inflater.inflate(resourceId, null)

        // The lookup uses the layout's own id, before that id is replaced below.
        editButton = container.findViewById(editButtonId) as TextInputEditText?
        downButton = container.findViewById(R.id.downButton) as ImageButton?
        editButton?.hint = label

        // Generated ids keep separate instances from sharing view ids.
        editButtonId = View.generateViewId()
        editButton?.id = editButtonId
        editButton?.setOnClickListener { showPickerDialog() }
        downButton?.setOnClickListener { showPickerDialog() }

        layoutId = View.generateViewId()
        container.id = layoutId

        onCreateView(container)
        onConfigure(editButton!!)

        // This runs before initialized is set to true here, so the initial value is drawn without
        // firing onChange.
        value = initialValue
        initialized = true
        return container
    }

    protected fun showPickerDialog() {
        // Only one dialog exists at a time. The dismiss listener clears dialog, and calls made
        // while it is showing do nothing.
        if (dialog == null) {
            dialog = section?.form?.context?.let { context ->
                AlertDialog.Builder(context)
                    .setTitle(label)
                    .setNeutralButton("Cancel", null)
                    .setSingleChoiceItems(
                        displayOptions,
                        optionIndexWithValue(value)
                    ) {_, index ->
                        value = if (index == -1) null else options[index].first
                        // Dismissing clears dialog, so the next call rebuilds the dialog with the
                        // current value checked.
                        dialog?.dismiss()
                    }
                    .setOnDismissListener {dialog = null }
                    .create()
            }

            // dialog stays null, and this throws, when the form has no context.
            dialog!!.show()
        }
    }

    override fun refreshDisplay() {
        editButton?.hint = label
        val optionIndex = optionIndexWithValue(value)
        // An unmatched value leaves the field empty. With options (1,"A") and (2,"B") and value 2,
        // the field shows B.
        editButton?.setText(if (optionIndex == -1) null else options[optionIndex].second)
    }

    protected fun optionIndexWithValue(value: Any?): Int {
        // Returns the first match, so among duplicates the earlier option wins. -1 means there is
        // no match.
        for ((index, option) in options.withIndex()) {
            if (valueChecker(option.first, value)) {
                return index
            }
        }
        return -1
    }
}
