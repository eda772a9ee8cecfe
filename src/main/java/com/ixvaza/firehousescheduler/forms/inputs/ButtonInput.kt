/*
 * Shows one button labeled with the input's label; createView inflates it through the section's
 * form inflater, routes clicks to the replaceable onClick handler and then to the form's
 * hidden-field checks, and marks the input initialized.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.view.View
import android.widget.Button
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

class ButtonInput : FormInput {
    constructor(): super()

    constructor(label: String, tag: Int = 0): super() {
        this.label = label
        this.tag = tag
    }

    override var value: Any? = null
    override var layout: View? = null
    protected var editButton: Button? = null

    override var resourceId = R.layout.form_input_button

    override fun refreshDisplay() {
        editButton?.text = label
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        this.layout = rootView
    }

    var onClick: (Button) -> Unit = {}

    override fun createView(): View {
        // Requires section to be attached first; the !! throws otherwise.
        val view = section!!.form.inflater.inflate(resourceId, null)


        editButton = view.findViewById(R.id.button)
        editButton!!.text = label
        editButton!!.setOnClickListener {
            onClick(editButton!!)
            // Runs after onClick so the checks see whatever the handler changed.
            section?.form?.triggerHiddenChecks()
        }

        onCreateView(view)
        onConfigure(editButton!!)
        initialized = true

        return view
    }
}
