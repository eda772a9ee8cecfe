/*
 * Holds a start and an end date and expands them into one start-of-day DateTime for each calendar
 * day from start to end.
 */
package com.ixvaza.firehousescheduler.common

import org.joda.time.DateTime
import org.joda.time.Days

class DateRange(var startDate: DateTime, var endDate: DateTime) {

    fun extractDates(): Array<DateTime>
    {
        // Counts whole days between midnights, so times of day are ignored; for example, 3 Mar
        // 22:00 to 5 Mar 01:00 gives 2.
        val days = Days.daysBetween(DateUtils.beginningOfDay(startDate), DateUtils.beginningOfDay(endDate)).days
        val dates = ArrayList<DateTime>()
        // The start day is always included. If the end is on or before the start, days is 0 or
        // less, the loop is empty and only the start day is returned.
        dates.add(DateUtils.beginningOfDay(startDate))

        for (i in 1..days)
        {
            dates.add(DateUtils.beginningOfDay(startDate).plusDays(i))
        }

        return dates.toTypedArray()
    }
}
