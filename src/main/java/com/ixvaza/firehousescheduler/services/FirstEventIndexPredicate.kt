/*
 * Predicate that is true when a system calendar event ends at or after startDate; the constructor
 * takes endDate before startDate.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarEventObject
import org.joda.time.DateTime
import org.joda.time.LocalDateTime

internal class FirstEventIndexPredicate(
        private val endDate: DateTime,
        private val startDate: DateTime): (Any?) -> Boolean {

    override fun invoke(event: Any?): Boolean {
        val so = event as SystemCalendarEventObject
        var endDate = so.endDate
        if(so.isAllDay) {
            // An all-day end keeps its wall-clock time but is placed in endDate's zone before the
            // comparison.
            endDate = LocalDateTime(so.endDate)
                    .toDateTime(this.endDate.zone)
        }
        return endDate >= startDate
    }

}
