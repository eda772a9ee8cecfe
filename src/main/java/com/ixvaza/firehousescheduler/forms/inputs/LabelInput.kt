/*
 * Defines a form input that shows only its label as a clickable TextView. It reports an empty
 * string as its value and passes clicks to a replaceable onClick handler.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.view.View
import android.widget.TextView

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

class LabelInput : FormInput {
    override val value: Any?
        get() {
            // The value is always an empty string, whatever the label or clicks.
            return ""
        }
    override var layout: View? = null
    override var resourceId: Int = R.layout.form_input_label

    var labelView: TextView? = null

    constructor(label: String, tag: Int) {
        this.label = label
        this.tag = tag
    }

    constructor(): super()

    var onClick: (View) -> Unit = {}

    override fun refreshDisplay() {
        // Does nothing before createView, because labelView is only set there.
        labelView?.text = label
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        // section must be set before this call, and the layout's root must be a TextView, or this
        // throws.
        val view: TextView = section!!.form.inflater.inflate(resourceId, null) as TextView
        view.text = label
        labelView = view
        // onClick is read when the click happens, so a handler assigned after createView still
        // runs.
        view.setOnClickListener { onClick(it) }
        onCreateView(view)
        onConfigure(view)
        initialized = true
        return view
    }
}
