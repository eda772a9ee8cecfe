/*
 * Adapts a stored calendar entity to CalendarObject and reads it again on each access. A null
 * title becomes empty, a null color from Util falls back to white, and the id is turned into a
 * string.
 */
package com.ixvaza.firehousescheduler.services.calendar

import android.graphics.Color
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity

class SchedulerCalendarObject(val calendarEntity: CalendarEntity) : CalendarObject() {
    override val title: String
        get() = calendarEntity.title ?: ""

    override val color: Int
        get() = Util.hexStringToColor(calendarEntity.hexColor) ?: Color.WHITE

    override val calendarId: String
        get() = calendarEntity.id.toString()
}
