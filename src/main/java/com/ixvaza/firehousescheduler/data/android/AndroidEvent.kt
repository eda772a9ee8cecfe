/*
 * Mirrors one row of the Android calendar provider's Events table as mutable fields. fromCursor
 * copies a positioned cursor row into a new instance, save writes the fields back, and delete
 * removes the row by id. An id of 0 marks an event not yet in the provider: save inserts it and
 * stores the returned id, so a later save updates that row instead. Recurring events are written
 * with RRULE and DURATION in place of DTEND. The customAppUri prefix tells events created by
 * syncing apart from other events.
 */
package com.ixvaza.firehousescheduler.data.android

import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.app

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime

import timber.log.Timber

class AndroidEvent {
    var id: Long = 0L
    var calendarId: Long = 0L
    var title: String = ""
    var notes: String = ""
    /**
     * Also used when the cursor's timezone column is null.
     */
    var timeZone: String = "UTC"
    var allDay: Boolean = false
    var dtStart: Long = 0L
    var dtEnd: Long = 0L
    var recurrenceRule: String? = null
    /**
     * Empty for events with no app URI; the wasSynced checks below read its prefix.
     */
    var customAppUri: String = ""

    companion object {

        /**
         * The cursor projection must include every column read here; notes and recurrenceRule are
         * not read, so they keep their defaults.
         */
        fun fromCursor(cursor: Cursor) : AndroidEvent {
            return AndroidEvent().apply {
                id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID))
                calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID))
                title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)) ?: ""
                allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1
                timeZone = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)) ?: "UTC"

                customAppUri = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)) ?: ""

                if (allDay) {
                    // All-day events are stored in UTC; convert them to the same wall-clock time in the local zone
                    val localDtStart = LocalDateTime(DateTime(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART)), DateTimeZone.UTC))
                    val localDtEnd = LocalDateTime(DateTime(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND)), DateTimeZone.UTC))

                    // toDateTime uses the device's default zone, so a start at midnight UTC on a
                    // date becomes midnight of that date locally and the millis shift by the zone
                    // offset.
                    dtStart = localDtStart.toDateTime().millis
                    dtEnd = localDtEnd.toDateTime().millis
                }
                else {
                    dtStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART))
                    dtEnd = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND))
                }
            }
        }
    }

    fun save() {
        val contentResolver = FirehouseSchedulerApplication.appContext.contentResolver

        val values = ContentValues()
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
        values.put(CalendarContract.Events.DTSTART, dtStart)
        values.put(CalendarContract.Events.TITLE, title)
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone)
        values.put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
        values.put(CalendarContract.Events.CUSTOM_APP_URI, customAppUri)

        // Exactly one of DTEND or DURATION is written, chosen by whether the event recurs.
        if (recurrenceRule != null) {
            values.put(CalendarContract.Events.RRULE, recurrenceRule)
            // Example: dtEnd - dtStart = 5,400,500 ms gives 5400 seconds, "P5400S"; the leftover
            // 500 ms is dropped by integer division.
            values.put(
                CalendarContract.Events.DURATION,
                "P" + ((dtEnd - dtStart) / 1000).toString() + "S"
            ) // Event duration stored in seconds, eg: "P11358S"
            values.putNull(CalendarContract.Events.DTEND)
        } else {
            // DURATION and RRULE are written as null so an update clears any earlier recurrence.
            values.put(CalendarContract.Events.DTEND, dtEnd)
            values.putNull(CalendarContract.Events.DURATION)
            values.putNull(CalendarContract.Events.RRULE)
        }

        // Don't write if calendar access is denied
        if (ContextCompat.checkSelfPermission(app(), android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Add
            if (id == 0L) {
                // The provider answers an insert with a URI whose last segment is the new row id.
                val uri =
                    contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                // A null URI leaves id at 0, so the next save tries another insert.
                id = (uri?.lastPathSegment?.toLong() ?: 0)
                Timber.i("Added android event (calendar=$calendarId) (id=$id) (title=$title)")
            } else {
                Timber.i("Updating android event (calendar=$calendarId) (id=$id) (title=$title)")
                // The row is picked by the id in the URI, so no selection arguments are passed.
                val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
                contentResolver.update(eventUri, values, null, null)
            }
        } else {
            Timber.w("Calendar write access denied when saving Android event")
        }
    }

    fun delete() {
        Timber.i("Deleting android event (calendar=$calendarId) (id=$id) (title=$title)")
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
        FirehouseSchedulerApplication.appContext.contentResolver.delete(eventUri, null, null)
    }

    fun wasSyncedFromWorkDay() = customAppUri.startsWith("crewcal://syncedworkday/")
    fun wasSyncedFromEvent() = customAppUri.startsWith("crewcal://syncedevent/")
    fun wasSyncedFromApp() = customAppUri.startsWith("crewcal://synced")
}
