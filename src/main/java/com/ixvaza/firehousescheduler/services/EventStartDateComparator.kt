/*
 * Orders items by their EventObject start date using compareValues; any element that is not an
 * EventObject fails its cast.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.services.calendar.EventObject

internal class EventStartDateComparator<T>: Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as EventObject).startDate,
                (o2 as EventObject).startDate)
    }

}
