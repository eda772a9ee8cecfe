/*
 * Shows a label beside a color swatch; tapping either opens a color picker dialog whose confirmed
 * color is written through value, which repaints the swatch and, once createView has set
 * initialized, fires onChange and the form's hidden checks. createView applies initialValue before
 * setting initialized, so that first assignment stays silent.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

class ColorPickerInput : FormInput {
    protected var selectedColor = Color.DKGRAY
    protected var colorView : View? = null
    protected var labelView : TextView? = null

    constructor()

    constructor(label: String, tag: Int = 0) : super() {
        this.label = label
        this.tag = tag
    }

    var initialValue : Int? = null

    override var value: Int?
        get() {
            // Never null in practice: selectedColor starts at Color.DKGRAY and only takes non-null
            // values.
            return selectedColor
        }
        set(value) {
            // Read before the overwrite so onChange receives the previous color.
            val oldValue = this.value
            // A null leaves the color unchanged yet still refreshes and reports a change from
            // oldValue to null once initialized.
            if (value != null) {
                selectedColor = value
                this.colorView?.setBackgroundColor(selectedColor)
            }
            refreshDisplay()
            if (initialized) {
                this.onChange(oldValue, value)
                this.section?.form?.triggerHiddenChecks()
            }
        }
    override var layout: View? = null

    override fun refreshDisplay() {
        this.labelView?.text = label
    }

    override var resourceId = R.layout.form_input_color_picker
        protected set

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        this.layout = rootView
    }

    var onClick: (TextView?, View?) -> Unit = {i: TextView?, x: View? -> {}}

    override fun createView(): View {
        val view = section!!.form.inflater.inflate(resourceId, null) as ViewGroup

        colorView = view.findViewById<View?>(R.id.colorView)
        labelView = view.findViewById<TextView?>(R.id.labelView)


        labelView!!.text = this.label
        // Confirm assigns envelope.color through value, e.g. picking red repaints colorView and
        // fires onChange; Cancel only dismisses.
        val selectColor = {
            val context = section!!.form.context
            ColorPickerDialog.Builder(context)
                .setTitle("ColorPicker Dialog")
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton(
                    "Confirm",
                    ColorEnvelopeListener { envelope, _ ->
                        value = envelope.color
                    })
                .setNegativeButton(
                    "Cancel"
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()
        }
        // onClick runs right after the dialog is shown, before any choice; its arguments tell
        // which view was tapped, both null for the row itself.
        view.setOnClickListener {
            selectColor()
            onClick(null, null)
        }
        labelView!!.setOnClickListener {
            selectColor()
            onClick(labelView!!,null)
        }
        colorView!!.setOnClickListener {
            selectColor()
            onClick(null,colorView!!)
        }

        onCreateView(view)
        onConfigure(view)
        // A null initialValue keeps DKGRAY.
        this.value = initialValue
        initialized = true

        return view
    }
}
