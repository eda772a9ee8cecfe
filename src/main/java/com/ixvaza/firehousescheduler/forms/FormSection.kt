/*
 * Groups FormInputs under a title for a Form and builds their views. createView inflates the
 * section layout, puts the header at index 0 and the footer last, and places one row per input in
 * the inner list. Each row is either the input's own view or, when numbering or deletion is on, a
 * container holding that view, a number label and a long-press delete dialog. inputViews and
 * numberLabels link each input to its row so removeInput can detach it and renumber the rest.
 * Until createView has run there is no layout, so inputs only go into the list, and show and hide
 * do nothing.
 */
package com.ixvaza.firehousescheduler.forms

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixvaza.firehousescheduler.R

/**
 * The parent form supplies the inflater used for every view and the context for the delete dialog.
 */
class FormSection(var title: String, parent: Form, var footerText: String? = null) {
    // VARIABLES
    val form: Form = parent
    val inputs: ArrayList<FormInput> = arrayListOf()

    var hidesHeader: Boolean = false
    // The footer shows only once a caller sets hidesFooter to false.
    var hidesFooter: Boolean = true
    var showDividers: Boolean = false
    // Each row gets a long press that offers to delete it; the input's onDelete can refuse.
    var deletableInputs: Boolean = false
    // Each row gets its 1-based position in front of it.
    var numberedInputs: Boolean = false

    var hiddenWhen: () -> Boolean = { false }

    /**
     * Null until createView runs, so isHidden returns false before then.
     */
    var layout: View? = null
        private set
    private var listView: LinearLayout? = null
    private val inputViews = HashMap<FormInput, View>()
    private val numberLabels = HashMap<FormInput, TextView>()

    // METHODS
    fun addInput(input: FormInput) {
        // Set first: an input's createView can read its section's form, as DateInput does with
        // section!!.
        input.section = this
        inputs.add(input)
        // Inputs added after the section was built (e.g. on resume) get their view right away.
        listView?.addView(createInputView(input))
    }

    fun removeInput(input: FormInput) {
        inputs.remove(input)
        // Removes whichever row was built for the input, whether the bare view or its container.
        inputViews.remove(input)?.let { listView?.removeView(it) }
        numberLabels.remove(input)
        // Removing the second of three numbered inputs changes the third's label from 3 to 2.
        refreshNumbers()
    }

    fun createView(): View {
        val inflater = form.inflater
        val view = inflater.inflate(R.layout.form_section, null) as LinearLayout
        val listView = view.findViewById<LinearLayout>(R.id.listView)
        listView.showDividers = if (showDividers) LinearLayout.SHOW_DIVIDER_MIDDLE else LinearLayout.SHOW_DIVIDER_NONE

        val header = inflater.inflate(R.layout.form_section_header, view, false) as TextView
        header.text = title
        header.visibility = if (hidesHeader) View.GONE else View.VISIBLE
        view.addView(header, 0)

        val footer = inflater.inflate(R.layout.form_section_footer, view, false) as TextView
        footer.text = footerText
        footer.visibility = if (hidesFooter) View.GONE else View.VISIBLE
        view.addView(footer)

        for (input in inputs) {
            listView.addView(createInputView(input))
        }

        this.listView = listView
        layout = view
        return view
    }

    private fun createInputView(input: FormInput): View {
        val view = input.createView()
        // Plain rows need no wrapper; the input's view is the row itself.
        if (!numberedInputs && !deletableInputs) return view.also { inputViews[input] = it }

        // Inflated against listView for its layout params only; the caller adds the returned
        // container.
        val container = form.inflater.inflate(R.layout.form_inputcomponentcontainer, listView, false) as FrameLayout
        container.addView(view)
        if (numberedInputs) {
            val label = form.inflater.inflate(R.layout.form_inputcomponent_label, container, false) as TextView
            // The input starts where the number's column ends.
            (view.layoutParams as FrameLayout.LayoutParams).marginStart = label.layoutParams.width
            container.addView(label)
            // A long press on the number hands off to the container, so the delete dialog opens
            // from either.
            label.setOnLongClickListener { container.performLongClick() }
            numberLabels[input] = label
        }
        if (deletableInputs) {
            container.setOnLongClickListener {
                AlertDialog.Builder(form.context)
                    .setMessage("Delete this row?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete") { _, _ -> if (input.onDelete()) removeInput(input) }
                    .show()
                true
            }
        }
        inputViews[input] = container
        // Labels come from positions in inputs, so a label added during createView already shows
        // its final number.
        refreshNumbers()
        return container
    }

    private fun refreshNumbers() {
        inputs.forEachIndexed { index, input -> numberLabels[input]?.text = (index + 1).toString() }
    }

    // HIDING
    fun show() {
        layout?.visibility = View.VISIBLE
    }

    fun hide() {
        layout?.visibility = View.GONE
    }

    fun isHidden(): Boolean {
        return layout?.visibility == View.GONE
    }
}
