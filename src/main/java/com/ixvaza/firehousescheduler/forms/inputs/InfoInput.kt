package com.ixvaza.firehousescheduler.forms.inputs

import android.view.View
import android.widget.TextView

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

/**
 * A read-only row: the label, then up to two values. The second value is hidden while it is null.
 */
class InfoInput : FormInput {
    override var layout: View? = null
    override var resourceId: Int = R.layout.form_input_info

    private var labelView: TextView? = null
    private var value1View: TextView? = null
    private var value2View: TextView? = null

    var initialValue: Pair<CharSequence?, CharSequence?>? = null

    override var value: Pair<CharSequence?, CharSequence?>? = null
        set(value) {
            field = value
            refreshDisplay()
        }

    var onClick: (View) -> Unit = {}

    constructor(label: String, tag: Int = 0) {
        this.label = label
        this.tag = tag
    }

    override fun refreshDisplay() {
        labelView?.text = label
        value1View?.text = value?.first
        value2View?.text = value?.second
        value2View?.visibility = if (value?.second == null) View.GONE else View.VISIBLE
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        val view = section!!.form.inflater.inflate(resourceId, null)
        labelView = view.findViewById(R.id.labelView)
        value1View = view.findViewById(R.id.value1View)
        value2View = view.findViewById(R.id.value2View)
        view.setOnClickListener { onClick(view) }

        onCreateView(view)
        onConfigure(view)
        // A value set before the view existed is kept when there is no initial value.
        value = initialValue ?: value
        initialized = true
        return view
    }
}
