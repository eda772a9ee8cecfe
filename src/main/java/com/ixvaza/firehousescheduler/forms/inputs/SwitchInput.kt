/*
 * A form input that shows a label beside a toggle switch and holds a Boolean value. createView
 * inflates the layout, wires tap handlers on the row, the label and the switch, applies
 * initialValue and only then sets initialized, so assignments made while initialized is false only
 * redraw. After that, each assignment to value redraws the switch, calls onChange with the old and
 * new values unless setValue suppresses it, and asks the owning form to recheck hidden inputs.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

class SwitchInput : FormInput {
    constructor()

    constructor(label: String, tag: Int = 0) {
        this.label = label
        this.tag = tag
    }

    override var layout: View? = null
    protected var labelView: TextView? = null
    protected var switchView: SwitchCompat? = null
    /**
     * True only while a setValue call with skipChangeHandler true is running; the setter then
     * skips onChange but still redraws and triggers the hidden checks.
     */
    private var skipChangeHandler = false
    override var resourceId = R.layout.form_input_switch
        protected set
    var initialValue = false
    override var value: Boolean = initialValue
        set(newValue) {
            // The field is stored before refreshDisplay, so when the switch is redrawn its
            // listener sees isChecked equal to value and does nothing.
            val oldValue = value
            field = newValue
            refreshDisplay()
            if (initialized) {
                if (!skipChangeHandler)
                    onChange(oldValue, newValue)
                section?.form?.triggerHiddenChecks()
            }
        }
    /**
     * Receives nulls for a tap on the row, the label view for a tap on the label, and the switch
     * for a user toggle; the default does nothing.
     */
    var onClick: (label: TextView?, switch: SwitchCompat?) -> Unit = {
        label, switch ->

    }

    override fun refreshDisplay() {
        labelView?.text = label
        switchView?.isChecked = value
        switchView?.isEnabled = enabled
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        val group = section!!.form.inflater.inflate(resourceId, null) as ViewGroup
        switchView = group.findViewById(R.id.switchView)
        labelView = group.findViewById(R.id.labelView)
        labelView!!.text = label
        group.setOnClickListener { onClick(null, null) }
        labelView!!.setOnClickListener{ onClick(labelView!!, null) }
        // refreshDisplay may re-enter this listener; a state that already equals value is
        // ignored.
        switchView!!.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked != value) {
                // Assigning value first runs onChange and the hidden checks, and only then does
                // the tap callback see the switch.
                value = isChecked
                onClick(null, button as SwitchCompat)
            }
        }
        onCreateView(group)
        onConfigure(group)
        // Runs while initialized is still false, so the starting state reaches the switch without
        // calling onChange.
        value = initialValue
        initialized = true
        return group
    }

    /**
     * Example: setValue(true, true) sets the flag, stores true and redraws without onChange, then
     * clears the flag so later assignments notify again.
     */
    fun setValue(newValue: Boolean, skipChangeHandler: Boolean = false) {
        if (skipChangeHandler) {
            this.skipChangeHandler = skipChangeHandler
            value = newValue
            this.skipChangeHandler = false
        }
        else
            value = newValue
    }
}
