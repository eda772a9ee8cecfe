package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import kotlin.Unit

class ResetAlertOnClear(private val form: Form): Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        // A null second argument also clears the alert selection; tag 320 must resolve to a
        // SelectInput.
        if (p2 == null) {
            // 320 is the alert input
            (form!!.findInputByTag(320) as SelectInput).value = null
        }
    }

}
