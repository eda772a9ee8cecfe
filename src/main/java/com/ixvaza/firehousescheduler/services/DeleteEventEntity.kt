/*
 * Wraps a scheduler event so that invoking it as a no-argument action deletes that event's stored
 * entity.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

internal class DeleteEventEntity(
        private val eventObject: SchedulerEventObject): ()->Unit {

    override fun invoke() {
        eventObject.eventEntity.delete()
    }

}
