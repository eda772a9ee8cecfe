/*
 * A labelled text field built on a Material TextInputLayout, whose value is read live from the
 * edit field's text. createView inflates the layout and attaches a watcher. The watcher records
 * the text before each edit and, once initialized, reports the old and new text to onChange and
 * asks the form to recheck hidden inputs. initialValue is written through setValue before
 * initialized is set, so that first fill raises no change.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

open class TextInput : FormInput {
    protected var editText : TextInputEditText? = null
    override var layout : View? = null

    constructor()

    constructor(label: String, tag: Int) {
        this.label = label
        this.tag = tag
    }

    override fun refreshDisplay() {
        (layout as TextInputLayout?)?.hint = label
    }

    override val resourceId = R.layout.form_input_text

    var initialValue : String? = null

    override val value: String
        get() = editText?.text.toString()

    open fun setValue(value: String?) {
        editText?.setText(value)
        refreshDisplay()
    }

    /**
     * Written by beforeTextChanged so that afterTextChanged can pass the text as it was before the
     * edit.
     */
    private var previousTextValue : String = ""

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView() : View {
        var layout = section!!.form.inflater.inflate(resourceId, null) as TextInputLayout
        layout!!.hint = label
        editText = layout.findViewById(R.id.editText)
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSeq: CharSequence?, start: Int, count: Int, after: Int) {
                previousTextValue = charSeq.toString()
            }

            override fun onTextChanged(charSeq: CharSequence?, start: Int, before: Int, added: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                if (initialized) {
                    onChange(previousTextValue, editable.toString())
                    section?.form?.triggerHiddenChecks()
                }
            }
        })
        // onCreateView stores the inflated view as layout, which refreshDisplay casts back to
        // TextInputLayout to reset the hint.
        onCreateView(layout!!)
        // Configuration hooks receive the edit field, not the outer layout.
        onConfigure(editText!!)
        setValue(initialValue)
        initialized = true
        return layout!!
    }
}
