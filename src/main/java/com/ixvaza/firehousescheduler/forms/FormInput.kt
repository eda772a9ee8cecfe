/*
 * Base class for a form input. A subclass supplies the value, the view and how the display
 * refreshes. The base holds the label and enabled state, which redraw once the input is
 * initialized. It hides an input by setting its layout to GONE and skips validation for hidden
 * inputs unless told otherwise.
 */
package com.ixvaza.firehousescheduler.forms

import android.view.View

import androidx.annotation.LayoutRes

import com.ixvaza.firehousescheduler.forms.validation.ValidationResult

abstract class FormInput {
    // CALLBACKS
    abstract val value: Any?
    open fun onCreateView(rootView: View) {}
    abstract fun refreshDisplay()
    abstract fun createView(): View

    abstract var layout: View?

    @get:LayoutRes
    abstract val resourceId: Int

    // VARIABLES
    var section: FormSection? = null
    var userInfo: Any? = null

    /**
     * Checked only when Form.triggerHiddenChecks runs, not when values change.
     */
    var hiddenWhen: () -> Boolean = { false }
    var validateWhenHidden: Boolean = false

    private var label_override: String = ""
    var label: String
        get() = label_override
        set(value) {
            this.label_override = value
            // Skips the refresh until initialized, because the view may not exist yet.
            if (this.initialized) this.refreshDisplay()
        }

    private var enabled_override: Boolean = true
    var enabled: Boolean
        get() = this.enabled_override
        set(value) {
            this.enabled_override = value
            if (this.initialized) this.refreshDisplay()
        }

    var validator: ((Any?) -> ValidationResult) = { ValidationResult() }

    var tag: Int = 0
        protected set

    var initialized: Boolean = false
        protected set

    // UI CALLBACKS
    var onConfigure: ((View) -> Unit) = { }

    var onDelete: (() -> Boolean) = { true }

    var onChange: ((Any?, Any?) -> Unit) = { _, _ -> }

    // HIDING
    fun show() {
        // Don't need to update the layout if it isn't created yet
        layout?.visibility = View.VISIBLE
    }

    fun hide() {
        layout?.visibility = View.GONE
    }

    /**
     * An input whose layout was never created counts as visible, so it is still validated.
     */
    fun isHidden(): Boolean {
        val layout = layout
        return layout != null && layout.visibility == View.GONE
    }

    fun validate(): ValidationResult {
        // A null section counts as visible. For example, an input that is not hidden in a hidden
        // section gives isVisible false.
        val isVisible = !isHidden() && section?.isHidden() != true

        // For example, when the input is hidden and validateWhenHidden is false, validation
        // returns an empty result without calling the validator.
        return if (!isVisible && !validateWhenHidden) ValidationResult() else validator(value)
    }
}
