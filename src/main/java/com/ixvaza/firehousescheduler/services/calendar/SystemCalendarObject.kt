/*
 * Builds a calendar from a JSON object with title, id and events keys, turning each event entry
 * into a SystemCalendarEventObject that points back to this calendar. Events are kept sorted by
 * start date. The color comes from the hex string that SystemCalendarRepository holds for this id,
 * with dark gray used when conversion gives null, and refresh reloads only that color.
 */
package com.ixvaza.firehousescheduler.services.calendar

import android.graphics.Color
import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.repositories.SystemCalendarRepository

class SystemCalendarObject(calendarData: JsonObject) : CalendarObject() {
    private var _id = ""
    private var _title = ""
    private val _events = ArrayList<SystemCalendarEventObject>()
    private var _color: Int = Color.DKGRAY

    override val color: Int
        get() = _color

    override val title: String
        get() = _title

    override val calendarId: String
        get() = _id

    val events: ArrayList<SystemCalendarEventObject>
        get() = this._events

    init {
        this._title = calendarData["title"].asString
        this._id = calendarData["id"].asString
        // Events receive this calendar before _color is set, which works because their color
        // getter reads calendar.color only when called.
        this._events.addAll(calendarData["events"].asJsonArray.map {
            SystemCalendarEventObject.fromJsonObject(this, it.asJsonObject)
        })

        if (_events.size > 1) {
            // sortBy is stable, so events with equal start dates keep their JSON order.
            _events.sortBy { it.startDate }
        }

        _color = Util.hexStringToColor(SystemCalendarRepository()
                .getHexColorForCalendarId(_id)) ?: Color.DKGRAY
    }

    fun refresh() {
        _color = Util.hexStringToColor(SystemCalendarRepository()
                .getHexColorForCalendarId(_id)) ?: Color.DKGRAY
    }
}
