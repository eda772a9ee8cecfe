/*
 * Wraps one event from a system calendar as an EventObject, reading its subtitle and color from
 * the owning calendar at each access rather than storing them. fromJsonObject builds it from a
 * JSON object with id, title, allDay, start and end keys, parsing both dates as RFC 3339 strings.
 */
package com.ixvaza.firehousescheduler.services.calendar

import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.DateUtils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class SystemCalendarEventObject(
        override var calendar: SystemCalendarObject,
        override val eventId: String,
        override val title: String,
        override val isAllDay: Boolean,
        override val startDate: DateTime,
        override val endDate: DateTime) : EventObject {

    override val subtitle: String
        get() = calendar.title

    override val color: Int
        get() = calendar.color

    companion object {
        fun fromJsonObject(calendar: SystemCalendarObject, obj: JsonObject): SystemCalendarEventObject {
            val id = obj["id"].asString
            val title = obj["title"].asString
            val isAllDay = obj["allDay"].asBoolean
            // withZone keeps the same instant but sets the zone to UTC, so later field reads see
            // UTC values whatever offset the string carried; a missing key makes the getter chain
            // throw.
            val start = DateUtils.fromRFC3339String(obj["start"].asString).withZone(DateTimeZone.UTC)
            val end = DateUtils.fromRFC3339String(obj["end"].asString).withZone(DateTimeZone.UTC)
            return SystemCalendarEventObject(calendar, id, title, isAllDay, start, end)
        }
    }
}
