/*
 * Turns TextInput into a multi-line field that accepts line breaks; the later minLines and
 * maxLines override setLines, so its height stays between six and ten lines.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.text.InputType
import android.view.View

class TextAreaInput : TextInput {
    constructor()
    constructor(label: String, tag: Int) : super(label, tag)

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        editText?.setLines(8)
        editText?.minLines = 6
        editText?.maxLines = 10
        editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }
}
