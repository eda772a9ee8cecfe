/*
 * Aggregates scheduler events into a grand total plus per-year and per-month totals, keyed by a
 * year string and a full month name. Each addToTotals call creates the year on first sight, trims
 * months after the end date's month, adds the event's hours as used or earned at all three levels,
 * and re-sorts the years.
 */
package com.ixvaza.firehousescheduler.common.eventtotals

import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

import org.joda.time.DateTime

class EventTotalsTree(baseHours: Double, endDate: DateTime) {

    var years: MutableList<YearTotals> = ArrayList()
    var totals: EventTotals = EventTotals()
    var currentYearTotals: EventTotals = EventTotals()
    var endDate: DateTime
    /**
     * The setter copies the value into totals.baseHours, so only the grand total carries base
     * hours; year and month totals start at zero.
     */
    var baseHours: Double = 0.0
        set(value) {
            field = value
            this.totals.baseHours = field
        }

    /**
     * Runs after years and totals are initialised, so the baseHours setter can reach totals.
     */
    init {
        this.baseHours = baseHours
        this.endDate = endDate
    }

    fun addToTotals(event: SchedulerEventObject) {
        val eventYear = event.startDate.toString("Y")
        val eventMonth = event.startDate.toString("MMMM")
        val hours = event.calculatedHours

        if (getYearWithName(eventYear) == null) {
            years.add(YearTotals(eventYear))
        }

        if (endDate.toString("Y") == eventYear && endDate.toString("MMMM") == eventMonth) {
            val currentYear = years.last()
            currentYear.truncateToMonth(eventMonth)
        }

        if (event.eventEntity.isTimeLost) {
            totals.hoursUsed += hours
            getYearWithName(eventYear)!!.totals.hoursUsed += hours
            // The month can be missing after truncation, and then the safe calls skip the month
            // update.
            getYearWithName(eventYear)!!.getMonthWithName(eventMonth)?.totals?.hoursUsed = (getYearWithName(eventYear)!!.getMonthWithName(eventMonth)?.totals?.hoursUsed ?: 0.0) + hours
        } else {
            totals.hoursEarned += hours
            getYearWithName(eventYear)!!.totals.hoursEarned += hours
            getYearWithName(eventYear)!!.getMonthWithName(eventMonth)?.totals?.hoursEarned = (getYearWithName(eventYear)!!.getMonthWithName(eventMonth)?.totals?.hoursEarned
                    ?: 0.0) + hours
        }

        if (years.size > 1) {
            years.sortBy { it.year }
        }
    }

    fun getYearWithName(year: String): YearTotals? {
        return years.firstOrNull { it.year == year}
    }
}
