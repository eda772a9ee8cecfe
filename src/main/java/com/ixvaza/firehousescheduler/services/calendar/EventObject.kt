/*
 * Common event contract. isMultiDay compares both dates cut back to midnight, so 23:00 to 01:00
 * the next day counts as multi-day; shouldHideFromDay passes both dates and viewDate to Util.
 */
package com.ixvaza.firehousescheduler.services.calendar

import com.ixvaza.firehousescheduler.common.Util
import org.joda.time.DateTime

interface EventObject {
    val title: String
    val subtitle: String
    val color: Int
    val startDate: DateTime
    val endDate: DateTime
    val isAllDay: Boolean
    val eventId: String
    fun isMultiDay(): Boolean {
        return startDate.withTimeAtStartOfDay() != endDate.withTimeAtStartOfDay()
    }

    fun shouldHideFromDay(viewDate: DateTime): Boolean {
        return Util.shouldHideEventFromDay(startDate, endDate, viewDate)
    }

    val calendar : CalendarObject
}
