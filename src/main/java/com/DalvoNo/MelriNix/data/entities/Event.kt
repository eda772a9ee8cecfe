/*
 * Turns rows of the Events table into Event objects and loads all rows for one calendar id.
 * getAllEventsForCalendar queries, walks the cursor and passes each row to fromCursor, which needs
 * the cursor already on a valid row.
 */
package com.DalvoNo.MelriNix.data.entities

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.sql.Timestamp
import java.util.ArrayList

import org.joda.time.DateTime

class Event {
    var id : Int? = null
    var calendarId : Int? = null
    var name : String? = null
    var type : String? = null
    var description : String? = null
    var startDate : DateTime? = null
    var endDate : DateTime? = null
    var displayCode : String? = null
    var notification : DateTime? = null
    var flags : Int? = null
    var recurring : Int? = null
    var parent : Int? = null
    var minutes : Int? = null

    companion object {
        /**
         * Columns are found by name. A name missing from the cursor gives index -1, and the read
         * throws. The database columns parentId and extraHours fill parent and minutes.
         */
        fun fromCursor(cursor: Cursor) : Event {
            val newEvent = Event()
            newEvent.id = cursor.getInt(cursor.getColumnIndex("_id"))
            newEvent.calendarId = cursor.getInt(cursor.getColumnIndex("calendar"))
            newEvent.name = cursor.getString(cursor.getColumnIndex("name"))
            newEvent.type = cursor.getString(cursor.getColumnIndex("type"))
            newEvent.description = cursor.getString(cursor.getColumnIndex("description"))
            // Timestamp.valueOf needs text like yyyy-mm-dd hh:mm:ss, read in the device's default
            // zone. A null or date-only value throws IllegalArgumentException, so each row needs
            // startdate, enddate and notification filled.
            newEvent.startDate = DateTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("startdate"))))
            newEvent.endDate = DateTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("enddate"))))
            newEvent.displayCode = cursor.getString(cursor.getColumnIndex("displayCode"))
            newEvent.notification = DateTime(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("notification"))))
            newEvent.flags = cursor.getInt(cursor.getColumnIndex("flags"))
            newEvent.recurring = cursor.getInt(cursor.getColumnIndex("recurring"))
            newEvent.parent = cursor.getInt(cursor.getColumnIndex("parentId"))
            newEvent.minutes = cursor.getInt(cursor.getColumnIndex("extraHours"))
            return newEvent
        }

        fun getAllEventsForCalendar(calendarId : Int, database : SQLiteDatabase) : ArrayList<Event> {
            // No orderBy is given, so the list follows whatever row order SQLite returns.
            val eventCursor = database.query("Events", null, "calendar=?", arrayOf(calendarId.toString()), null, null, null, null)
            // On an empty result the cursor counts as both before first and after last, so the
            // loop never runs and an empty list is returned.
            eventCursor.moveToFirst()

            val list = ArrayList<Event>()

            while (!eventCursor.isBeforeFirst && !eventCursor.isAfterLast) {
                list.add(fromCursor(eventCursor))

                eventCursor.moveToNext()
            }

            eventCursor.close()

            return list
        }
    }
}
