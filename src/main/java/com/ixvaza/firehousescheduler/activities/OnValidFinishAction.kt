/*
 * Finishes the edit screen after a valid save. It returns the occurrence's start and end millis
 * and the event id to the caller with result code 1001. It then posts EventsUpdated for the edited
 * event's calendar and closes the activity.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime

internal class OnValidFinishAction(
        private val eventEntity: Ref.ObjectRef<EventEntity>,
        private val activity: EventEditActivity
) : () -> Unit{
    override fun invoke() {
        val intent = Intent()
        intent.putExtra("occurrenceStartDateMillis", DateTime(eventEntity.element.startDate).millis)
        intent.putExtra("occurrenceEndDateMillis", DateTime(eventEntity.element.endDate).millis)
        // The !! throws if the entity has no id, so the entity must be saved before this runs.
        intent.putExtra("eventId", eventEntity.element.id!!)
        // The result is set before finish() so that the caller receives it.
        activity.setResult(1001, intent)
        EventBusService.sharedInstance.eventBus.post(EventsUpdated(SchedulerCalendarObject(activity.eventObject.eventEntity.calendar.get()!!)))
        activity.finish()
    }
}
