/*
 * Returns true when no event type is selected or the selected type has allowTimeEarnedEvents set
 * to false. Any other value gives false, and a null input throws.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import kotlin.jvm.functions.Function0

class EventTypeNotAllowsTimeEarned(private val eventType: SelectInput?): Function0<Boolean> {
    override fun invoke(): Boolean {
        if (eventType!!.value != null) {
            if ((eventType.value as EventTypeEntity?)?.allowTimeEarnedEvents == false)
                return true
            return false
        }
        return true

    }

}
