/*
 * Removes either one occurrence or the rest of a scheduler event by editing its stored entity,
 * based on the chosen span and the occurrences on either side. For a single occurrence, it deletes
 * a one-off event, moves a series to its next occurrence, ends a series early, or splits a series
 * into two entities around the removed date. For future events, it either ends the series after
 * the previous occurrence or deletes the whole entity. Each new recurrence end is set to the end
 * of the day of the previous occurrence.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

internal class RemoveEventSpanAction(
        private val span: CalendarService.CalendarSpan,
        private val previousOccurrence: DateRange?,
        private val nextOccurrence: DateRange?,
        private val eventObject: SchedulerEventObject): ()->Unit {

    override fun invoke() {
        when(span) {
            CalendarService.CalendarSpan.ThisEvent -> {
                // With no occurrence before or after, the event stands alone, so its entity is
                // deleted.
                if(previousOccurrence == null && nextOccurrence == null) {
                    eventObject.eventEntity.delete()
                } else if(previousOccurrence == null) {
                    eventObject.eventEntity.startDate = nextOccurrence!!.startDate
                    eventObject.eventEntity.endDate = nextOccurrence.endDate
                    eventObject.eventEntity.save()
                } else if(nextOccurrence == null) {
                    val rule = eventObject.eventEntity.recurrenceRule
                    rule?.apply {
                        recurrenceEnd = DateUtils.endOfDay(
                                previousOccurrence.startDate)
                    }
                    eventObject.eventEntity.recurrenceObject = rule?.toJson()
                    eventObject.eventEntity.save()
                } else {
                    // Middle occurrence: a copy that starts at the next occurrence carries the
                    // same rule forward, and the original is then ended on the previous
                    // occurrence's day, which leaves a gap. The original must have a calendar
                    // attached, or this throws.
                    val newRecurringEvent = EventEntity()
                    newRecurringEvent.calendar.attach(
                            eventObject.eventEntity.calendar.get()!!)
                    newRecurringEvent.allDay = eventObject.eventEntity.allDay
                    newRecurringEvent.startDate = nextOccurrence.startDate
                    newRecurringEvent.endDate = nextOccurrence.endDate
                    newRecurringEvent.recurrenceObject = eventObject.eventEntity.recurrenceObject
                    newRecurringEvent.hours = eventObject.eventEntity.hours
                    newRecurringEvent.title = eventObject.eventEntity.title
                    newRecurringEvent.eventType.attach(
                            eventObject.eventEntity.eventType.get())
                    newRecurringEvent.isTimeLost = eventObject.eventEntity.isTimeLost
                    newRecurringEvent.contact.attach(
                            eventObject.eventEntity.contact.get())
                    newRecurringEvent.alert = eventObject.eventEntity.alert
                    newRecurringEvent.alert2 = eventObject.eventEntity.alert2
                    newRecurringEvent.notes = eventObject.eventEntity.notes
                    newRecurringEvent.save()

                    val rule = eventObject.eventEntity.recurrenceRule
                    rule?.apply {
                        recurrenceEnd = DateUtils.endOfDay(
                                previousOccurrence.startDate)
                    }
                    eventObject.eventEntity.recurrenceObject = rule?.toJson()
                    eventObject.eventEntity.save()
                }
            }
            CalendarService.CalendarSpan.FutureEvents -> {
                // With no earlier occurrence, the removal covers the whole series, so the entity
                // is deleted.
                if(previousOccurrence == null) {
                    eventObject.eventEntity.delete()
                } else {
                    val rule = eventObject.eventEntity.recurrenceRule
                    rule?.apply {
                        recurrenceEnd = DateUtils.endOfDay(
                                previousOccurrence.startDate)
                    }
                    eventObject.eventEntity.recurrenceObject = rule?.toJson()
                    eventObject.eventEntity.save()
                }
            }
        }
    }

}
