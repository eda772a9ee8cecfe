/*
 * Saves the edited event, then may create follow-on events from the form's values. For an Overtime
 * event with the split switch on and a comp-time type known, it stores the overtime hours on the
 * event, saves it again, and creates a comp-time event on the same calendar and dates. For a Trade
 * event with the trade-back switch on, it creates a matching event at the chosen date with the
 * same length and the opposite time-lost flag.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.NumberInput
import kotlin.Unit
import org.joda.time.Seconds

class SaveEventAndDerived(private val activity: EventEditActivity): Function0<Unit> {
    override fun invoke() {
        // The event is saved before its type is read, so it is stored even if neither branch
        // applies or a later step throws.
        activity.eventObject.eventEntity.save()

        val eventType = activity.form.findInputByTag(EventEditActivity.FORM_TAG_EVENT_TYPE)!!.value as EventTypeEntity
        val autoCreateCompTime = activity.form.findInputByTag(EventEditActivity.FORM_TAG_SPLIT_COMP_TIME)
        // An unset split switch counts as off.
        val autoCreateCompTimeVal = if (autoCreateCompTime?.value != null) autoCreateCompTime.value as Boolean else false
        val compTimeType = activity.compTimeEventTypeEntity

        if (compTimeType != null && eventType!!.name == "Overtime" && autoCreateCompTimeVal){
            // For a type counted in days, both hour inputs are scaled by 24: 1.5 entered becomes
            // 36 hours. Otherwise the value is kept as is.
            val multiplier = if (eventType!!.statsUnit == EventTypeEntity.StatUnit.Days) 24 else 1
            // Both hour inputs must hold a value. An empty one throws after the original event has
            // already been saved.
            activity.eventObject.eventEntity!!.hours = (activity.form.findInputByTag(EventEditActivity.FORM_TAG_OVERTIME_HOURS) as NumberInput).value?.toDouble()!! * multiplier
            activity.eventObject.eventEntity.save()
            val  comptimeEvent = EventEntity()
            comptimeEvent.calendarId = activity.eventObject.eventEntity!!.calendarId
            comptimeEvent.eventType.attach(compTimeType)
            comptimeEvent.title = compTimeType!!.name
            comptimeEvent.allDay = activity.eventObject.eventEntity!!.allDay
            comptimeEvent.startDate = activity.eventObject.eventEntity!!.startDate
            comptimeEvent.endDate = activity.eventObject.eventEntity!!.endDate
            comptimeEvent.isTimeLost = activity.eventObject.eventEntity!!.isTimeLost
            comptimeEvent.hours = (activity.form.findInputByTag(EventEditActivity.FORM_TAG_COMP_TIME_HOURS) as NumberInput).value?.toDouble()!! * multiplier
            comptimeEvent.save()
        }

        if(eventType!!.name == "Trade") {
            // The trade-back switch exists only for new events; without it no trade back is created.
            val autoCreateTrade = activity.form.findInputByTag(EventEditActivity.FORM_TAG_TRADE_BACK)?.value == true
            if(autoCreateTrade) {
                // Once the trade-back switch is on, the date must be set; a null date throws.
                val tradeDate = (activity.form.findInputByTag(EventEditActivity.FORM_TAG_TRADE_BACK_DATE) as DateInput).value!!
                val tradeEvent = EventEntity()
                tradeEvent.calendarId = activity.eventObject.eventEntity!!.calendarId
                tradeEvent.eventTypeId = activity.eventObject.eventEntity!!.eventTypeId
                tradeEvent.title = activity.eventObject.eventEntity!!.title
                tradeEvent.allDay = activity.eventObject.eventEntity!!.allDay
                tradeEvent.startDate = tradeDate
                // Keeps the original duration: an event running 08:00 to 20:00 gives an end 43200
                // seconds after the trade date.
                tradeEvent.endDate = tradeDate.plusSeconds(Seconds.secondsBetween(activity.eventObject.eventEntity!!.startDate, activity.eventObject.eventEntity!!.endDate).seconds)
                // Hours and contact are copied unchanged; only the time-lost flag is inverted.
                tradeEvent.isTimeLost = !activity.eventObject.eventEntity!!.isTimeLost
                tradeEvent.hours = activity.eventObject.eventEntity!!.hours
                tradeEvent.contactId = activity.eventObject.eventEntity!!.contactId
                tradeEvent.save()
            }
        }
    }

}
