package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import kotlin.Unit

class ResetAlertOnClear(private val form: Form): Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        // A null second argument also clears the second alert selection, which must be a
        // SelectInput.
        if (p2 == null) {
            (form.findInputByTag(EventEditActivity.FORM_TAG_ALERT2) as SelectInput).value = null
        }
    }

}
