/*
 * Returns true when no event type is selected or the selected type's hasTarget is false; any other
 * hasTarget value gives false, and a null input throws.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class EventTypeLacksTarget(private val eventType: SelectInput?): Function0<Boolean> {
    override fun invoke(): Boolean {
        if (eventType!!.value != null) {
            if ((eventType.value as EventTypeEntity?)?.hasTarget == false)
                return true
            return false
        }
        return true

    }

}
