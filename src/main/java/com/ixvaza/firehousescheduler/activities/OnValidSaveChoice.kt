/*
 * Saves edits to one occurrence of a recurring event by splitting the series held in
 * activity.eventObject.eventEntity around that occurrence. Choice 0 makes the edited entity a
 * standalone event, continues the series in a new copy from nextOccurrence, and cuts or deletes
 * the original. Choice 1 cuts the original before the edited occurrence and saves the edited
 * entity separately, or edits the original in place when nothing precedes it. eventEntity is a
 * shared holder, so a reassigned element is what later readers see. Any other choice value does
 * nothing.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import kotlin.jvm.internal.Ref

internal class OnValidSaveChoice(
        private val choice: Int,
        private val activity: EventEditActivity,
        private val eventEntity: Ref.ObjectRef<EventEntity>,
        private val nextOccurrence: DateRange?,
        private val previousOccurrence: DateRange?
) : () -> Unit {
    override fun invoke() {
        // For example, take choice 0 on the day-5 occurrence of a daily series: the original ends
        // at DateUtils.endOfDay of day 4's start, a copy restarts on day 6, and day 5 is saved
        // alone.
        when (choice) {
            0 -> {
                activity.populateEntityWithFormState(eventEntity.element)

                // delete recurrence rule
                eventEntity.element.recurrenceObject = null

                if(this.nextOccurrence != null) {
                    // need to create a new entity for the later events
                    val futureEventEntity = EventEntity()
                    // The copy reads the original's fields before its recurrence is changed below,
                    // so it keeps the full recurrence rule; relations are attached, not
                    // duplicated.
                    futureEventEntity.calendar.attach(activity.eventObject.eventEntity.calendar.get())
                    futureEventEntity.allDay = activity.eventObject.eventEntity.allDay
                    futureEventEntity.startDate = nextOccurrence.startDate
                    futureEventEntity.endDate = nextOccurrence.endDate
                    futureEventEntity.recurrenceObject = activity.eventObject.eventEntity.recurrenceObject
                    futureEventEntity.hours = activity.eventObject.eventEntity.hours
                    futureEventEntity.title = activity.eventObject.eventEntity.title
                    futureEventEntity.eventType.attach(activity.eventObject.eventEntity.eventType.get())
                    futureEventEntity.isTimeLost = activity.eventObject.eventEntity.isTimeLost
                    futureEventEntity.contact.attach(activity.eventObject.eventEntity.contact.get())
                    futureEventEntity.alert = activity.eventObject.eventEntity.alert
                    futureEventEntity.alert2 = activity.eventObject.eventEntity.alert2
                    futureEventEntity.notes = activity.eventObject.eventEntity.notes
                    futureEventEntity.save()
                }

                if(this.previousOccurrence != null) {
                    // update the current entity so that it has an
                    // end date that matches the ending of the previous event
                    val endOfDayRecurrenceEnd = DateUtils.endOfDay(previousOccurrence.startDate)
                    val recurrenceRule = activity.eventObject.eventEntity.recurrenceRule
                    // If recurrenceRule is null, recurrenceObject becomes null and the original
                    // loses its recurrence.
                    recurrenceRule?.recurrenceEnd = endOfDayRecurrenceEnd
                    activity.eventObject.eventEntity.recurrenceObject = recurrenceRule?.toJson()
                    activity.eventObject.eventEntity.save()
                } else {
                    // there are no previous events, so just delete the current entity
                    if (activity.eventObject.eventEntity.id != null) {
                        activity.eventObject.eventEntity.delete()
                    }
                }
                // The edited occurrence is saved last, after the original has been cut or removed.
                eventEntity.element.save()
            }
            1 -> {
                if (this.previousOccurrence != null) {

                    activity.populateEntityWithFormState(eventEntity.element)

                    // update the current entity so that it has an
                    // end date that matches the ending of the previous event
                    val endOfDayRecurrenceEnd = DateUtils.endOfDay(previousOccurrence.startDate)
                    val recurrenceRule = activity.eventObject.eventEntity.recurrenceRule
                    recurrenceRule?.recurrenceEnd = endOfDayRecurrenceEnd
                    activity.eventObject.eventEntity.recurrenceObject = recurrenceRule?.toJson()
                    activity.eventObject.eventEntity.save()
                } else {
                    // there are no previous events, so just modify the current entity
                    eventEntity.element = activity.eventObject.eventEntity
                    activity.populateEntityWithFormState(eventEntity.element)
                }

                eventEntity.element.save()
            }
        }
    }

}
