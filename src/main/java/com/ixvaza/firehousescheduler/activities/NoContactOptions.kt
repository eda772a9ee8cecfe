/*
 * Reports whether the contact selection offers no options; throws if given no input.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class NoContactOptions(private val chooseContact: SelectInput?): Function0<Boolean> {
    override fun invoke(): Boolean {
        return chooseContact!!.options.isEmpty()
    }

}
