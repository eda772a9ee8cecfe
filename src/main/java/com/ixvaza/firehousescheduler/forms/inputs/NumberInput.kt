/*
 * Specializes TextInput so that its edit field accepts only numbers. Whether a decimal point is
 * allowed depends on allowDecimal, which is applied when the view is created.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.text.InputType
import android.view.View

class NumberInput: TextInput {
    protected var allowDecimal: Boolean = true

    constructor(label: String,
                allowDecimal: Boolean,
                tag: Int) : super(label, tag) {
        this.allowDecimal = allowDecimal
    }

    constructor() {
        this.allowDecimal = true
    }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        val inputTypeFlag = when(allowDecimal) {
            true -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> InputType.TYPE_CLASS_NUMBER
        }
        // Applied only here, so calling withAllowDecimal after the view exists leaves inputType
        // unchanged. editText must be non-null after super.onCreateView.
        editText!!.inputType = inputTypeFlag
    }

    fun withAllowDecimal(allow: Boolean) = apply {this.allowDecimal = allow}
}
