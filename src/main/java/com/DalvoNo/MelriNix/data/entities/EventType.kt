/*
 * Turns rows of the CustomEvents table into EventType objects and looks them up by calendar, by id
 * or by uuid. Each lookup queries, reads rows through fromCursor and closes its cursor before
 * returning. hasStats reads the loaded flags value, so it only works on an instance whose flags
 * has been set.
 */
package com.DalvoNo.MelriNix.data.entities

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.util.ArrayList

class EventType {
    var id : Int? = null
    var uuid : String? = null
    var hidden: Boolean? = null
    var name : String? = null
    var calendar : Int? = null
    var displayCode : String? = null
    var color : Int? = null
    var borderColor : Int? = null
    var flags : Int? = null

    companion object {
        fun fromCursor(cursor: Cursor) : EventType {
            val newEvent = EventType()
            newEvent.id = cursor.getInt(cursor.getColumnIndex("_id"))
            newEvent.uuid = cursor.getString(cursor.getColumnIndex("uuid"))
            // Only a stored 1 counts as hidden. A 0, a 2 or any other value gives false.
            newEvent.hidden = cursor.getInt(cursor.getColumnIndex("hidden")) == 1
            newEvent.name = cursor.getString(cursor.getColumnIndex("name"))
            newEvent.calendar = cursor.getInt(cursor.getColumnIndex("calendar"))
            newEvent.displayCode = cursor.getString(cursor.getColumnIndex("displayCode"))
            newEvent.color = cursor.getInt(cursor.getColumnIndex("color"))
            newEvent.borderColor = cursor.getInt(cursor.getColumnIndex("border"))
            newEvent.flags = cursor.getInt(cursor.getColumnIndex("flags"))
            return newEvent
        }

        fun getAllEventTypesForCalendar(calendarId : Int, database: SQLiteDatabase) : ArrayList<EventType> {
            val eventTypeCursor = database.query("CustomEvents", null, "calendar=?", arrayOf(calendarId.toString()), null, null, null)
            eventTypeCursor.moveToFirst()

            val list = ArrayList<EventType>()
            while(!eventTypeCursor.isBeforeFirst && !eventTypeCursor.isAfterLast) {
                list.add(fromCursor(eventTypeCursor))

                eventTypeCursor.moveToNext()
            }

            eventTypeCursor.close()
            return list
        }

        fun getById(eventTypeId: Int, database: SQLiteDatabase) : EventType? {
            // Returns null when no row matches. Only the first row, if any, is read.
            val eventTypeCursor = database.query("CustomEvents", null, "_id=?", arrayOf(eventTypeId.toString()), null, null, null)
            eventTypeCursor.moveToFirst()

            var eventType : EventType? = null
            if (!eventTypeCursor.isBeforeFirst && !eventTypeCursor.isAfterLast) {
                eventType = fromCursor(eventTypeCursor)
            }

            eventTypeCursor.close()
            return eventType
        }

        fun getByUuid(eventTypeUuid : String, database : SQLiteDatabase) : EventType? {
            // COLLATE NOCASE makes the match ignore letter case, for ASCII letters only. If
            // several rows match, only the first is returned.
            val eventTypeCursor = database.query("CustomEvents", null, "uuid=? COLLATE NOCASE", arrayOf(eventTypeUuid), null, null, null)
            eventTypeCursor.moveToFirst()

            var eventType : EventType? = null
            if (!eventTypeCursor.isBeforeFirst && !eventTypeCursor.isAfterLast) {
                eventType = fromCursor(eventTypeCursor)
            }

            eventTypeCursor.close()
            return eventType
        }
    }

    /**
     * True if any of the flag bits 0x04, 0x08, 0x10, 0x40 or 0x20 is set
     */
    fun hasStats() : Boolean {
        // Kotlin's infix and binds tighter than >, so each term is (flags and bit) > 0. Together
        // they test flags against the mask 0x7C: 0x43 gives true through 0x40, while 0x83 gives
        // false. Throws NullPointerException when flags is null.
        return (flags!! and 4 > 0) || (flags!! and 8 > 0) || (flags!! and 0x10 > 0) || (flags!! and 0x40 > 0) || (flags!! and 0x20 > 0)
    }
}
