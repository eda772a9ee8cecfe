package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class EventTypeLacksStatistics(val iEventType: SelectInput): () -> Boolean {
    override fun invoke(): Boolean {
        //Hidden when no event type is selected or the selected type has no statistics
        return if (iEventType.value != null) ((iEventType.value as EventTypeEntity)?.hasStatistics ?: true) == false else true;
    }
}
