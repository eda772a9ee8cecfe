/*
 * Presents a stored event entity, together with its calendar wrapper, as an EventObject and
 * derives display text from the entity and its event type. Every property is computed on each
 * read, so changes to the entity show up at once. Start and end dates can be overridden for a
 * single occurrence through the two nullable fields at the end. Hour totals and recurrence text
 * still read the entity directly.
 */
package com.ixvaza.firehousescheduler.services.calendar

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import org.joda.time.DateTime
import org.joda.time.Seconds
import kotlin.math.abs

class SchedulerEventObject(val eventEntity: EventEntity, val schedulerCalendarObject: SchedulerCalendarObject) :
    EventObject {
    override val eventId: String
        get() = eventEntity.id.toString()

    override val title: String
        get() = eventEntity.title ?: ""

    override val subtitle: String
        get() = eventEntity.eventType.get()?.name ?: ""

    /**
     * The override wins when it is set; otherwise the entity's stored start is wrapped in a new
     * DateTime on each read.
     */
    override val startDate: DateTime
        get() = occurrenceStartDate ?: DateTime(eventEntity.startDate)

    override val endDate: DateTime
        get() = occurrenceEndDate ?: DateTime(eventEntity.endDate)

    /**
     * Color comes from the event type, not the calendar; a missing type or a null parse result
     * gives white.
     */
    override val color: Int
        get() = Util.hexStringToColor(eventEntity.eventType.get()?.hexColor) ?: Color.WHITE

    override val isAllDay: Boolean
        get() = eventEntity.allDay

    override val calendar: CalendarObject
        get() = schedulerCalendarObject


    val notes: String
        get() = eventEntity.notes ?: ""

    val contactName: String?
        get() = eventEntity.contact.get()?.name

    val alertDescription: String?
        get() {
            // Options with a null value are skipped, so a null alert matches nothing and the
            // result is null.
            return EventEntity.alertOptions.find {
                it.value != null && it.value == eventEntity.alert
            }?.title
        }

    val alert2Description: String?
        get() {
            return EventEntity.alertOptions.find {
                it.value != null && it.value == eventEntity.alert2
            }?.title
        }

    /**
     * Appends the stat label in prefixColor, then the amount in hoursColor. With a Days unit, 36
     * hours is shown as 1.50 day(s).
     */
    fun getHoursDescription(prefixColor: Int = Color.BLACK): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()

        val hoursEarnedTitleString = "${statDescription}: "
        val hoursEarnedTextSpan = SpannableString(hoursEarnedTitleString)
        hoursEarnedTextSpan.setSpan(ForegroundColorSpan(prefixColor), 0, hoursEarnedTitleString.length, 0)
        ssb.append(hoursEarnedTextSpan)
        if (eventEntity.eventType.get()?.statsUnit == EventTypeEntity.StatUnit.Days) {
            val hoursString = String.format("%.2f day(s)", calculatedHours / 24F)
            val hours = SpannableString(hoursString)
            hours.setSpan(ForegroundColorSpan(hoursColor), 0, hoursString.length, 0)
            ssb.append(hours)
        } else {
            val hoursString = String.format("%.2f hour(s)", calculatedHours)
            val hours = SpannableString(hoursString)
            hours.setSpan(ForegroundColorSpan(hoursColor), 0, hoursString.length, 0)
            ssb.append(hours)
        }

        return ssb
    }

    val statDescription: String
        get() {
            val isTimeLost = eventEntity.isTimeLost
            // A missing event type counts as not allowing custom text, so only Used or Earned is
            // returned.
            val allows = eventEntity.eventType.get()?.allowTimeEarnedEvents ?: false
            val alternateText = if(isTimeLost) "Used" else "Earned"

            if (!allows)
                return alternateText
            return if (isTimeLost) eventEntity.eventType.get()?.timeUsedStatsText
                    ?: alternateText
            else eventEntity.eventType.get()?.timeEarnedStatsText
                    ?: alternateText
        }

    val hoursColor: Int
        get() = if (eventEntity.isTimeLost) Util.negativeTextColor else Util.positiveTextColor

    val formattedStartDate: String
        get() = DateUtils.formatDate(startDate, DateUtils.DATE_FORMAT_MEDIUM) + " @ " + DateUtils.formatTime(startDate)


    val calculatedHours: Double
        get() {
            // Only a positive stored hours value is used; null, zero or negative falls through to
            // the date span. For example, 09:00 to 17:30 gives 30600 seconds, which is 8.5 hours,
            // and abs keeps the result positive if the dates are reversed.
            if ((eventEntity.hours ?: 0.0) > 0.0)
                return eventEntity.hours!!
            return abs(Seconds.secondsBetween(DateTime(eventEntity.startDate), DateTime(eventEntity.endDate)).seconds / 3600.0)
        }

    fun hasRecurrenceRules(): Boolean {
        // Checks the raw recurrenceObject text rather than recurrenceRule.
        return !eventEntity.recurrenceObject.isNullOrBlank()
    }

    val recurrenceDescription: String
        get() {
            if (hasRecurrenceRules()) {
                val recurrenceRule = eventEntity.recurrenceRule
                // Builds text such as Repeats: Custom Days (customDays) ending <long date>, adding
                // each part only when its condition holds.
                var result = "Repeats: ${recurrenceRule?.title}"
                if (recurrenceRule?.title == "Custom Days") {
                    result += " (${eventEntity.customDays})"
                }
                if (recurrenceRule?.recurrenceEnd != null) {
                    result += " ending ${DateUtils.formatDate(recurrenceRule.recurrenceEnd!!, DateUtils.DATE_FORMAT_LONG)}"
                }
                return result


            }
            return  "This event does not repeat"
        }


    /**
     * when set, used instead of the entity's start and end dates
     */
    var occurrenceStartDate: DateTime? = null
    /**
     * Only startDate and endDate read these overrides.
     */
    var occurrenceEndDate: DateTime? = null
}
