/*
 * Builds Schedule objects from rows of the Calendars table. getAllSchedules reads every row, with
 * no filter or sort order, and fromCursor copies each row's columns by name, parsing the start
 * date along the way.
 */
package com.DalvoNo.MelriNix.data.entities

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import org.joda.time.DateTime

class Schedule {
    var id : Int? = null
    var position: Int? = null
    var name : String? = null
    var shiftType : Int? = null
    var startDate : DateTime? = null
    var myShift : Int? = null
    var custom : String? = null
    var colorA : Int? = null
    var colorB : Int? = null
    var colorC : Int? = null
    var colorD : Int? = null

    companion object {
        fun fromCursor(cursor: Cursor) : Schedule {
            val newCalendar = Schedule()
            newCalendar.id = cursor.getInt(cursor.getColumnIndex("_id"))
            newCalendar.position = cursor.getInt(cursor.getColumnIndex("position"))
            newCalendar.name = cursor.getString(cursor.getColumnIndex("name"))
            newCalendar.shiftType = cursor.getInt(cursor.getColumnIndex("shifttype"))
            val processableDateString = cursor.getString(cursor.getColumnIndex("startdate"))
            // startdate must begin with a yyyy-MM-dd date. parse ignores trailing text and throws
            // ParseException if the start doesn't match. Being lenient, it rolls an out-of-range
            // month or day forward instead of failing. The result is midnight in the device's
            // default zone.
            newCalendar.startDate = DateTime(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(processableDateString))
            newCalendar.myShift = cursor.getInt(cursor.getColumnIndex("myshift"))
            newCalendar.colorA = cursor.getInt(cursor.getColumnIndex("colora"))
            newCalendar.colorB = cursor.getInt(cursor.getColumnIndex("colorb"))
            newCalendar.colorC = cursor.getInt(cursor.getColumnIndex("colorc"))
            newCalendar.colorD = cursor.getInt(cursor.getColumnIndex("colord"))
            newCalendar.custom = cursor.getString(cursor.getColumnIndex("custom"))
            return newCalendar
        }

        fun getAllSchedules(database: SQLiteDatabase) : ArrayList<Schedule> {
            val scheduleCursor = database.query("Calendars", null, null, null, null, null, null)
            // An empty table leaves the cursor both before first and after last, so the loop is
            // skipped and an empty list is returned.
            scheduleCursor.moveToFirst()

            val list = ArrayList<Schedule>()

            while (!scheduleCursor.isBeforeFirst && !scheduleCursor.isAfterLast) {
                list.add(Schedule.fromCursor(scheduleCursor))

                scheduleCursor.moveToNext()
            }

            scheduleCursor.close()

            return list
        }
    }
}
