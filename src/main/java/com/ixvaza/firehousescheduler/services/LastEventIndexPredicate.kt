/*
 * Predicate that is true when a system calendar event starts at or before endDate; the constructor
 * takes startDate first, then endDate.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarEventObject
import org.joda.time.DateTime
import org.joda.time.LocalDateTime

internal class LastEventIndexPredicate(
        private val startDate: DateTime,
        private val endDate: DateTime): (Any?) -> Boolean {

    override fun invoke(event: Any?): Boolean {
        val so = event as SystemCalendarEventObject
        var startDate = so.startDate
        if(so.isAllDay) {
            // An all-day start keeps its wall-clock time, so midnight stays midnight, but is
            // placed in startDate's zone before the comparison.
            startDate = LocalDateTime(so.startDate)
                    .toDateTime(this.startDate.zone)
        }
        return startDate <= endDate
    }

}
