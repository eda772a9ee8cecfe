/*
 * Holds one event's repeat rule (frequency, interval, optional inclusive end and selector lists)
 * and turns it into concrete dates. getRFC5545String writes the rule as a semicolon-joined
 * RRULE-style string whose day and month values come from the initial occurrence.
 * getOccurrencesBetweenDates walks forward from the initial start by calling getNextOccurrence
 * repeatedly and keeps each occurrence that overlaps a window; getPreviousOccurrence steps back
 * one period. For daysOfTheWeek, only whether the list is non-empty matters: a non-empty list
 * switches monthly and yearly rules from "same day of month" to "Nth weekday of the month". Rules
 * are stored and loaded as JSON through the Serializer's Gson.
 */
package com.ixvaza.firehousescheduler.services.calendar

import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.Serializer
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime

/**
 * The constructor parameters are plain parameters, not properties; the init block copies four of
 * them into the matching vars, and every other selector list starts null.
 */
class SchedulerEventRecurrenceRule(frequency: EventRecurrenceFrequency? = null, interval: Int? = null, recurrenceEnd: DateTime? = null, title: String? = null)  {

    /**
     * A null interval is read as 1 wherever a step size is needed.
     */
    var interval: Int? = null
    /**
     * An inclusive upper bound compared against occurrence start times, not end times.
     */
    var recurrenceEnd: DateTime? = null
    var title: String? = null
    var daysOfTheMonth: List<Int>? = null
    /**
     * Only emptiness is checked: null or empty means the same day of month, and any entries mean
     * the Nth weekday of the month.
     */
    var daysOfTheWeek: List<EventRecurrenceDayOfWeek>? = null
    var frequency: EventRecurrenceFrequency? = null
    var monthsOfTheYear: List<Int>? = null
    var setPositions: List<Int>? = null
    var daysOfTheYear: List<Int>? = null
    var weeksOfTheYear: List<Int>? = null

    enum class EventRecurrenceFrequency {
        EventRecurrenceFrequencyDaily,
        EventRecurrenceFrequencyWeekly,
        EventRecurrenceFrequencyMonthly,
        EventRecurrenceFrequencyYearly
    }

    /**
     * Builds FREQ plus day, month and interval parts from the initial start and appends UNTIL if
     * an end is set. For example, a yearly weekday rule starting on the third Tuesday of March
     * gives FREQ=YEARLY;BYMONTH=3;BYDAY=3TU.
     */
    fun getRFC5545String(initialOccurrenceStartDate: DateTime): String {

        val components = mutableListOf<String>()

        // With a null frequency, no branch matches and the result holds only UNTIL, or is an empty
        // string when there is no end.
        if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyDaily) {
            components.add("FREQ=DAILY")

            components.add("INTERVAL=${interval ?: 1}")
        } else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly) {
            components.add("FREQ=WEEKLY")

            components.add("INTERVAL=${interval ?: 1}")
        } else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly) {
            components.add("FREQ=MONTHLY")

            // This weekday branch emits BYDAY with an ordinal and no INTERVAL component; the
            // day-of-month branch below does emit INTERVAL.
            if ((daysOfTheWeek?.size ?: 0) > 0) {
                var calendar = Calendar.getInstance()
                calendar.time = initialOccurrenceStartDate.toDate()

                // DAY_OF_WEEK_IN_MONTH counts which occurrence of that weekday the day is: days 1
                // to 7 give 1, days 8 to 14 give 2, so the 15th gives 3. Because
                // Calendar.getInstance is used, this follows the default time zone.
                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)
                // The English short name is upper-cased and cut to two letters, so "Tue" becomes
                // "TU" as BYDAY expects.
                val day = initialOccurrenceStartDate.dayOfWeek().getAsShortText(Locale.ENGLISH).toUpperCase(Locale.ENGLISH).substring(0,2)

                components.add("BYDAY=$weekOfMonth$day")
            }
            else {
                components.add("BYMONTHDAY=${initialOccurrenceStartDate.dayOfMonth}")
                components.add("INTERVAL=${interval ?: 1}")
            }
        } else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyYearly) {
            components.add("FREQ=YEARLY")

            if ((daysOfTheWeek?.size ?: 0) > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = initialOccurrenceStartDate.toDate()

                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)
                components.add("BYMONTH=${initialOccurrenceStartDate.monthOfYear}")
                val day = initialOccurrenceStartDate.dayOfWeek().getAsShortText(Locale.ENGLISH).toUpperCase(Locale.ENGLISH).substring(0,2)
                components.add("BYDAY=$weekOfMonth$day")
            }
            else {
                components.add("BYMONTH=${initialOccurrenceStartDate.monthOfYear}")
                components.add("BYMONTHDAY=${initialOccurrenceStartDate.dayOfMonth}")
                components.add("INTERVAL=${interval ?: 1}")
            }
        }

        recurrenceEnd?.let {
            // The end is truncated to the start of its day for UNTIL; the stored recurrenceEnd
            // keeps its time of day.
            val untilDate = it.withTimeAtStartOfDay()

            // UNTIL is written date-only as yyyyMMdd, with no time part.
            components.add("UNTIL=${DateUtils.formatDate(untilDate, "yyyyMMdd")}")
        }

        return components.joinToString(";")
    }

    /**
     * Returns every occurrence overlapping the window from fromDate to toDate, with each
     * occurrence as long as the initial event. An occurrence counts when it ends at or after
     * fromDate and starts at or before toDate, so one that started before the window but runs into
     * it is included.
     */
    fun getOccurrencesBetweenDates(fromDate: DateTime, toDate: DateTime, initialEventStartDate: DateTime, initialEventEndDate: DateTime): List<DateRange> {

        var occurrences: MutableList<DateRange> = mutableListOf()

        // A local helper that takes the rule and the result list as arguments; it also applies the
        // recurrenceEnd check to the start date.
        fun addDate(occurrenceDuration: Long, fromDate: DateTime, toDate: DateTime, seventRecurrenceRule: SchedulerEventRecurrenceRule, occurs: MutableList<DateRange>, date: DateTime) {
            val endDate = date.plus(occurrenceDuration)
            if (endDate.compareTo(fromDate) >= 0 && date.compareTo(toDate) <= 0) {
                if (seventRecurrenceRule.recurrenceEnd == null || date.compareTo(seventRecurrenceRule.recurrenceEnd) <= 0) {

                    occurs.add(DateRange(date, endDate))
                }
            }
        }

        // The initial event's length in milliseconds, added to each occurrence start to get its
        // end.
        val occurrenceDuration = initialEventEndDate.millis - initialEventStartDate.millis
        var workingDate: DateTime? = DateTime(initialEventStartDate)

        // The walk stops when a start passes toDate, passes recurrenceEnd, or getNextOccurrence
        // returns null. With a null frequency, that null comes right after the first pass, so at
        // most the initial occurrence is returned.
        while (workingDate != null && workingDate.compareTo(toDate) <= 0) {

            if (recurrenceEnd != null && workingDate.compareTo(recurrenceEnd) > 0) {
                break
            }

            addDate(occurrenceDuration, fromDate, toDate, this, occurrences, workingDate)

            // toDate is passed as the search bound, so the Nth-weekday searches never look past
            // the window.
            val nextOccurrence = getNextOccurrence(workingDate, initialEventStartDate, initialEventEndDate, toDate)

            if (nextOccurrence == null) {
                workingDate = null
            } else {
                workingDate = nextOccurrence.startDate
            }
        }

        return occurrences

    }

    /**
     * Gives the occurrence one period after date, keeping the initial event's length.
     * recurrenceEndDate bounds only the Nth-weekday searches, which give up and return null once
     * they pass it.
     */
    fun getNextOccurrence(date: DateTime, initialOccurrenceStartDate: DateTime, initialOccurrenceEndDate: DateTime, recurrenceEndDate: DateTime): DateRange? {

        val end = DateUtils.endOfDay(recurrenceEndDate)

        var nextOccurrence: DateTime? = null

        // The absolute value keeps the end at or after the start even if the two initial dates
        // arrive swapped.
        val occurrenceDuration = Math.abs(initialOccurrenceEndDate.millis - initialOccurrenceStartDate.millis)

        if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyYearly) {
            if (daysOfTheWeek != null && (daysOfTheWeek?.size ?: 0) > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = date.toDate()

                // The yearly branch takes the ordinal from date, while the monthly branch takes it
                // from the initial start.
                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)

                var workingDate = DateTime(date)
                // Moving to the first of the month keeps the time of day, so every candidate found
                // from here carries date's time.
                workingDate = workingDate.withDayOfMonth(1)

                workingDate = workingDate.plusYears(1)

                // Each pass tries the same month one year later. A year whose month has too few
                // matching weekdays (for example, no fifth Friday) is skipped and the next year is
                // tried.
                while (nextOccurrence == null && workingDate.compareTo(end) <= 0) {
                    // find the initial date's weekday
                    var nextDate = DateTime(workingDate)

                    // Joda numbers weekdays from 1 (Monday) to 7 (Sunday). If the month starts on
                    // Thursday (4) and the target is Tuesday (2), the step is 7 - (4 - 2) = 5
                    // days, which lands on the 6th.
                    if (nextDate.dayOfWeek < initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(initialOccurrenceStartDate.dayOfWeek - nextDate.dayOfWeek)
                    }
                    else if (nextDate.dayOfWeek > initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(7  - (nextDate.dayOfWeek - initialOccurrenceStartDate.dayOfWeek))
                    }

                    val dates = mutableListOf<DateTime>()
                    // This collects every target weekday in the month, which gives four or five
                    // dates.
                    while (nextDate.monthOfYear == workingDate.monthOfYear) {
                        dates.add(nextDate)
                        nextDate = nextDate.plusDays(7)
                    }

                    // weekOfMonth is 1-based, so ordinal 3 picks index 2; no result means the
                    // month lacks that ordinal.
                    if (dates.size > weekOfMonth - 1) {
                        nextOccurrence = dates[weekOfMonth - 1]
                    }

                    workingDate = workingDate.plusYears(1)
                }
            }
            else {
                // This gives the same month, day and time as the initial occurrence, interval
                // years after date.
                nextOccurrence = DateTime(initialOccurrenceStartDate).withYear(date.year + (this.interval ?: 1))
            }

        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly) {
            if (daysOfTheWeek != null && (daysOfTheWeek?.size ?: 0) > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = initialOccurrenceStartDate.toDate()

                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)

                var workingDate = DateTime(date)
                workingDate = workingDate.withDayOfMonth(1)

                // The search moves one month at a time and never reads interval, so this branch
                // behaves as if the interval were 1.
                workingDate = workingDate.plusMonths(1)

                while (nextOccurrence == null && workingDate.compareTo(end) <= 0) {
                    // find the initial date's weekday
                    var nextDate = DateTime(workingDate)

                    if (nextDate.dayOfWeek < initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(initialOccurrenceStartDate.dayOfWeek - nextDate.dayOfWeek)
                    }
                    else if (nextDate.dayOfWeek > initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(7  - (nextDate.dayOfWeek - initialOccurrenceStartDate.dayOfWeek))
                    }

                    val dates = mutableListOf<DateTime>()
                    while (nextDate.monthOfYear == workingDate.monthOfYear) {
                        dates.add(nextDate)
                        nextDate = nextDate.plusDays(7)
                    }

                    if (dates.size > weekOfMonth - 1) {
                        // An ordinal of 5 matches only months that have five of that weekday;
                        // other months are passed over until the end bound.
                        nextOccurrence = dates[weekOfMonth - 1]
                    }

                    workingDate = workingDate.plusMonths(1)
                }
            }
            else {
                // This keeps the initial occurrence's day and time, and the month count carries
                // over the year's end. Joda clamps a day beyond the month's length, so the 31st
                // becomes the 30th in a 30-day month.
                nextOccurrence = DateTime(initialOccurrenceStartDate).plusMonths((date.year - initialOccurrenceStartDate.year) * 12 + date.monthOfYear - initialOccurrenceStartDate.monthOfYear + (this.interval ?: 1))
            }
        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly) {
            // For example, interval 2 gives 14 days after date. daysOfTheWeek is not consulted for
            // weekly rules.
            nextOccurrence = date.plusDays(7 * (this.interval ?: 1))
        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyDaily) {
            nextOccurrence = date.plusDays(1 * (this.interval ?: 1))
        }

        // Null means the frequency is null or an Nth-weekday search reached the bound without
        // finding a match.
        if (nextOccurrence == null) {
            return null
        }
        else {
            val nextEndDate = nextOccurrence.plus(occurrenceDuration)
            return DateRange(nextOccurrence, nextEndDate)
        }
    }

    /**
     * Mirrors getNextOccurrence one period backwards, with no upper bound. The backward search is
     * bounded by the initial start instead, and any result earlier than the initial start is
     * reported as null.
     */
    fun getPreviousOccurrence(date: DateTime, initialOccurrenceStartDate: DateTime, initialOccurrenceEndDate: DateTime): DateRange? {

        var previousOccurrence: DateTime? = null

        val occurrenceDuration = initialOccurrenceEndDate.millis - initialOccurrenceStartDate.millis
        if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyYearly) {
            if (daysOfTheWeek != null && (daysOfTheWeek?.size ?: 0) > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = date.toDate()

                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)

                var workingDate = DateTime(date)
                workingDate = workingDate.withDayOfMonth(1)

                // Starts from the same month one year earlier; the time of day carried from date
                // affects the comparison with the midnight lower bound.
                workingDate = workingDate.minusYears(1)

                // The backward search stops before the month of the initial start.
                while (previousOccurrence == null && workingDate.compareTo(initialOccurrenceStartDate.withDayOfMonth(1).withTimeAtStartOfDay()) >= 0) {
                    // find the initial date's weekday
                    var nextDate = DateTime(workingDate)

                    if (nextDate.dayOfWeek < initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(initialOccurrenceStartDate.dayOfWeek - nextDate.dayOfWeek)
                    }
                    else if (nextDate.dayOfWeek > initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(7  - (nextDate.dayOfWeek - initialOccurrenceStartDate.dayOfWeek))
                    }

                    val dates = mutableListOf<DateTime>()
                    while (nextDate.monthOfYear == workingDate.monthOfYear) {
                        dates.add(nextDate)
                        nextDate = nextDate.plusDays(7)
                    }

                    if (dates.size > weekOfMonth - 1) {
                        previousOccurrence = dates[weekOfMonth - 1]
                    }

                    workingDate = workingDate.minusYears(1)
                }
            }
            else {
                // For example, with interval 1 and date in some year Y, this gives the initial
                // start's month, day and time in year Y - 1.
                previousOccurrence = DateTime(initialOccurrenceStartDate).withYear(date.year - (this.interval ?: 1))
            }

        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly) {
            if (daysOfTheWeek != null && (daysOfTheWeek?.size ?: 0) > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = initialOccurrenceStartDate.toDate()

                val weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)

                var workingDate = DateTime(date)
                workingDate = workingDate.withDayOfMonth(1)

                workingDate = workingDate.minusMonths(1)

                // Months are walked backwards and stop at midnight on the first of the initial
                // start's month.
                while (previousOccurrence == null && workingDate.compareTo(initialOccurrenceStartDate.withDayOfMonth(1).withTimeAtStartOfDay()) >= 0) {
                    // find the initial date's weekday
                    var nextDate = DateTime(workingDate)

                    if (nextDate.dayOfWeek < initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(initialOccurrenceStartDate.dayOfWeek - nextDate.dayOfWeek)
                    }
                    else if (nextDate.dayOfWeek > initialOccurrenceStartDate.dayOfWeek) {
                        nextDate = nextDate.plusDays(7  - (nextDate.dayOfWeek - initialOccurrenceStartDate.dayOfWeek))
                    }

                    val dates = mutableListOf<DateTime>()
                    while (nextDate.monthOfYear == workingDate.monthOfYear) {
                        dates.add(nextDate)
                        nextDate = nextDate.plusDays(7)
                    }

                    if (dates.size > weekOfMonth - 1) {
                        previousOccurrence = dates[weekOfMonth - 1]
                    }

                    workingDate = workingDate.minusMonths(1)
                }
            }
            else {
                // The month count carries back over the year's start.
                previousOccurrence = DateTime(initialOccurrenceStartDate).plusMonths((date.year - initialOccurrenceStartDate.year) * 12 + date.monthOfYear - initialOccurrenceStartDate.monthOfYear - (this.interval ?: 1))
            }
        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly) {
            // For example, interval 3 goes back 21 days from date.
            previousOccurrence = date.minusDays(7 * (this.interval ?: 1))
        }
        else if (frequency == EventRecurrenceFrequency.EventRecurrenceFrequencyDaily) {
            previousOccurrence = date.minusDays(1 * (this.interval ?: 1))
        }

        // The first occurrence has none before it.
        if (previousOccurrence == null || previousOccurrence.isBefore(initialOccurrenceStartDate)) {
            return null
        }
        else {
            val prevEndDate = previousOccurrence.plus(occurrenceDuration)
            return DateRange(previousOccurrence, prevEndDate)
        }
    }

    companion object {
        /**
         * Any parse error is printed and swallowed; the caller then gets a default rule with all
         * fields null, which yields no further occurrences.
         */
        fun fromJsonRepresentation(recurrenceJson: String): SchedulerEventRecurrenceRule {
            var result = SchedulerEventRecurrenceRule()

            try {
                val gson = Serializer.createGson()
                return gson.fromJson<SchedulerEventRecurrenceRule>(recurrenceJson, SchedulerEventRecurrenceRule::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return result

        }
    }

    /**
     * This block comes after the property declarations, so it runs after their null initializers;
     * if it were placed above them, those initializers would reset these values to null.
     */
    init {
        this.interval = interval
        this.title = title
        this.recurrenceEnd = recurrenceEnd

        this.frequency = frequency
    }

    /**
     * Gson serializes every var shown above, including the selector lists, through the shared
     * Serializer configuration.
     */
    fun toJson(): String {
        val gson = Serializer.createGson()
        return gson.toJson(this)
    }
}
