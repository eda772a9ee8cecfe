/*
 * Subclasses supply createForm. attachForm builds that form and appends its scroll view to the
 * given layout, and form is unset until attachForm runs.
 */
package com.ixvaza.firehousescheduler.forms

import android.view.ViewGroup

import com.ixvaza.firehousescheduler.activities.BaseActivity

abstract class FormActivity : BaseActivity() {

    // INPUTS
    lateinit var form: Form
        protected set

    // METHODS
    fun attachForm(layout: ViewGroup) {
        form = createForm()
        layout.addView(form.build())
    }

    protected abstract fun createForm(): Form

}
