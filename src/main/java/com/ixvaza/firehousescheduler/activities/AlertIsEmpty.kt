/*
 * Reports whether the alert selection holds no value; throws if given no input.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class AlertIsEmpty(private val alert: SelectInput?): Function0<Boolean> {
    override fun invoke(): Boolean {
        return alert!!.value == null
    }

}
