/*
 * Builds a LinearLayout holding one button per SegmentConfig, each labelled and tinted from its
 * config. A click calls that config's onClick with the button's index and the button itself, then
 * the form's triggerHiddenChecks. segmentConfigs must be set before createView. value is never
 * assigned in this class.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.forms.FormInput

open class SegmentedInput: FormInput {
    override var value: Any? = null
    override var layout: View? = null
    override var resourceId: Int = R.layout.form_inputcomponentcontainer_segmented

    /**
     * Filled in createView in the same order as segmentConfigs, so a button's index equals its
     * config's index.
     */
    var segments: MutableList<AppCompatButton> = mutableListOf()
        protected set
    var segmentConfigs: List<SegmentConfig> = listOf()
        protected set

    data class SegmentConfig(
        var label: String,
        var backgroundColor: Int,
        var onClick: (Int, AppCompatButton) -> Unit,
        var userInfo: Any?
    )

    constructor(): super()

    constructor(
        segmentConfigs: List<SegmentConfig>,
        tag: Int
    ) {
        this.tag = tag
        this.segmentConfigs = segmentConfigs
    }

    override fun refreshDisplay() {
        // Relabels only when the counts match. For example, before createView segments is empty
        // while three configs may exist, so it returns without changes.
        if (segments.size != segmentConfigs.size) {
            return
        }

        segments.forEachIndexed {index, segment ->
            segment.text = segmentConfigs[index].label
        }
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        val containerLayout = section!!.form.inflater
            .inflate(resourceId, null) as LinearLayout

        segmentConfigs.forEachIndexed { index, config ->
            val segment = section!!.form.inflater.inflate(R.layout.form_inputcomponent_segment, containerLayout, false) as AppCompatButton
            // Inflated with attachToRoot false, so the button gets the container's layout params,
            // and then added explicitly.
            containerLayout.addView(segment)
            // The config's handler runs first and the form's triggerHiddenChecks runs after, so
            // the checks see whatever state the handler changed.
            segment.setOnClickListener{
                config.onClick(index, segment)
                section?.form?.triggerHiddenChecks()
            }
            segment.text = config.label
            // The tint is a single colour used for every button state.
            segment.backgroundTintList = ColorStateList.valueOf(config.backgroundColor)
            segments.add(segment)
        }

        onCreateView(containerLayout)
        onConfigure(containerLayout)
        initialized = true
        return containerLayout
    }
}
