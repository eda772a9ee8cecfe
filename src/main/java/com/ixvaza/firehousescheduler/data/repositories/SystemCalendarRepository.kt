/*
 * Keeps a display color for each system calendar id in SystemCalendarEntity rows. Reads fall back
 * to a gray color, and writes update existing rows or insert a new one.
 */
package com.ixvaza.firehousescheduler.data.repositories

import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.SparkDatabaseConnection
import com.ixvaza.firehousescheduler.data.entities.SystemCalendarEntity

class SystemCalendarRepository : Repository<SystemCalendarEntity>(SystemCalendarEntity::class, SparkDatabaseConnection.CONNECTION_NAME) {
    fun getHexColorForCalendarId(calendarId: String): String {
        val calendar = this.createQueryBuilder().select().where("calendarId", calendarId).first()
        // Both a missing row and a null color give "#cccccc".
        return calendar?.hexColor ?: "#cccccc"
    }

    fun setHexColorForCalendarId(calendarId: String, hexColor: String) {
        // Every matching row is updated, while the getter reads only the first match.
        val calendars = this.createQueryBuilder().select().where("calendarId", calendarId).all()
        if (calendars.isEmpty()) {
            val calendar = SystemCalendarEntity()
            calendar.calendarId = calendarId
            calendar.hexColor = hexColor
            // The uuid is derived from the id, so "abc" gives "system_calendar:abc".
            calendar.uuid = "system_calendar:" + calendarId
            calendar.save()
        } else {
            for (calendar in calendars) {
                calendar.hexColor = hexColor
                calendar.save()
            }
        }
    }
}
