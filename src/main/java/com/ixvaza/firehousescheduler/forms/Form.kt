/*
 * Holds an ordered list of sections and turns them into one scrolling column of views. Sections
 * are added through createSection or addSection, and then build wraps each section's view inside a
 * vertical layout inside a ScrollView. After the views exist, build applies every hiddenWhen rule.
 * Lookups and validation walk the sections and their inputs in the order they were added, so
 * results follow the on-screen order.
 */
package com.ixvaza.firehousescheduler.forms

import android.animation.LayoutTransition
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ScrollView

class Form(context: Context, inflater: LayoutInflater) {
    // VARIABLES
    var sections: ArrayList<FormSection> = arrayListOf()
        protected set

    // CONVENIENCE
    var context: Context = context
        protected set
    var inflater: LayoutInflater = inflater
        protected set
    var layout: ScrollView? = null

    // METHODS
    fun build() : ScrollView {
        val scrollView = ScrollView(context)
        // Stretches the wrapper to at least the viewport height when the content is shorter than
        // the screen.
        scrollView.isFillViewport = true
        scrollView.layoutTransition = LayoutTransition()
        scrollView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        val wrapper = LinearLayout(context)
        // Lets the wrapper itself take focus in touch mode.
        wrapper.isFocusableInTouchMode = true
        wrapper.layoutTransition = LayoutTransition()
        wrapper.orientation = LinearLayout.VERTICAL
        wrapper.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        scrollView.addView(wrapper)

        // Section views are created only here, so sections added after build do not appear in the
        // built layout.
        for (section in sections) {
            val v = section.createView()
            wrapper.addView(v)
        }

        // Runs after every section view is created, so hide and show reach real layouts instead of
        // null ones.
        triggerHiddenChecks()

        layout = scrollView

        return scrollView
    }

    fun allInputs(): List<FormInput> {
        val inputs = arrayListOf<FormInput>()
        for (section in sections) {
            inputs.addAll(section.inputs)
        }
        return inputs
    }

    /**
     * Returns the first input with a matching tag, searching section by section and then input by
     * input, or null if none matches. Every tag starts at 0, so looking up 0 can match an input
     * that never had a tag set.
     */
    fun findInputByTag(tag: Int): FormInput? {
        for (section in sections) {
            for (input in section.inputs) {
                if (input.tag == tag) return input
            }
        }
        return null
    }

    /**
     * An empty list means every validated input passed. Hidden inputs add nothing unless their
     * validateWhenHidden flag is set.
     */
    fun getValidationErrors(): ArrayList<String> {
        val errors = arrayListOf<String>()
        val inputs = allInputs()
        for (input in inputs) {
            val result = input.validate()
            errors.addAll(result.errors)
        }
        return errors
    }

    fun createSection(title: String, footerText: String? = null): FormSection {
        return addSection(FormSection(title, this, footerText))
    }

    fun addSection(section: FormSection): FormSection {
        sections.add(section)
        return section
    }

    /**
     * Inputs are updated before sections. Each call checks every hiddenWhen rule again, so it can
     * be called whenever a value changes.
     */
    fun triggerHiddenChecks() {
        val inputs = allInputs()

        for (input in inputs) {
            if (input.hiddenWhen()) input.hide() else input.show()
        }
        for (section in sections) {
            if (section.hiddenWhen()) section.hide() else section.show()
        }
    }
}
