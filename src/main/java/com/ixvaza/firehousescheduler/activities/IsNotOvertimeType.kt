/*
 * Returns true unless the selected event type is named exactly "Overtime", so having no selection
 * also gives true.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class IsNotOvertimeType(val iEventType: SelectInput): () -> Boolean {
    override fun invoke(): Boolean {
        return (iEventType.value as EventTypeEntity?)?.name != "Overtime";
    }
}
