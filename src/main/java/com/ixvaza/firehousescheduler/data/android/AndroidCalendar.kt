/*
 * Holds one calendar read from the Android calendar provider; fromCursor fills it from a cursor
 * row.
 */
package com.ixvaza.firehousescheduler.data.android

import android.database.Cursor
import android.provider.CalendarContract

class AndroidCalendar {
    var id: Long = 0L
    var displayName: String = ""

    companion object {
        /**
         * The cursor must sit on a row whose projection includes _ID and the display name; a null
         * name becomes empty.
         */
        fun fromCursor(cursor: Cursor) : AndroidCalendar {
            return AndroidCalendar().apply {
                id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID))
                displayName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) ?: ""
            }
        }
    }
}
