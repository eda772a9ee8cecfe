/*
 * Exercises the coach-mark overlay and the device calendar provider through the app's own screens
 * and CalendarService. Each test first registers the provider and grants calendar permissions.
 * Coach marks are read from the last child of the window's decor view and closed by touch, and the
 * provider's rows are read back with content-resolver queries. tearDown waits for the AsyncTask
 * pool to drain before clearing the database, so background tasks finish before the rows go away.
 * The screen qualifier gives every test the same window size.
 */
package com.ixvaza.firehousescheduler.standins

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CalendarListActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.android.AndroidEvent
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.lorribex.fluid.DatabaseRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DeviceCalendarProvider
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** The coach marks (Spotlight replacement) and the device calendar provider stand-in, through the app's code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StandInsTest {
    /**
     * The getter runs on each use, so it returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        DeviceCalendarProvider.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    @After
    fun tearDown() {
        // Both running and queued tasks count, and the loop ends only when the pool has neither.
        // Clearing first could remove rows while a task is still using them.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        while (pool.activeCount > 0 || pool.queue.isNotEmpty()) Thread.sleep(20)
        DatabaseRepository.clear()
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due in that span, delayed ones
     * included.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The coach-mark overlay over the window (the last child of the decor view), or null. */
    private fun overlay(activity: Activity): ViewGroup? = (activity.window.decorView as ViewGroup)
        .let { it.getChildAt(it.childCount - 1) }.takeIf { it.javaClass.name.startsWith("com.takusemba.spotlight") } as ViewGroup?

    private fun touch(view: View) {
        // Down and up share a down time and a point at (10, 10), with the up 20 ms later, so the
        // overlay sees a short tap.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /** Opens the screen as on a first run, and returns the coach-mark descriptions shown, touching through each. */
    private fun coachMarks(type: Class<out Activity>): List<String> {
        // No mark shows right after setup; the marks appear only after a delay, which idle(1100)
        // covers.
        val activity = Robolectric.buildActivity(type).setup().get()
        assertNull(overlay(activity))
        idle(1100)
        val shown = ArrayList<String>()
        while (true) {
            // Each pass reads the current mark's single TextView and then touches the overlay to
            // close it. The loop ends once the last decor child is no longer an overlay.
            val mark = overlay(activity) ?: break
            shown.add((0 until mark.childCount).map { mark.getChildAt(it) }.filterIsInstance<TextView>().single().text.toString())
            touch(mark)
        }
        // Showing the marks stores a flag keyed by the activity's simple name; the second build
        // below reads it and shows none.
        assertTrue(UserPreferences.getHasShownCoachMarks(type.simpleName))
        // Shown once: the next opening shows none.
        val again = Robolectric.buildActivity(type).setup().get()
        idle(1100)
        assertNull(overlay(again))
        return shown
    }

    @Test
    fun coachMarksShowOnFirstRunAndTouchesCloseThem() {
        // A saved and selected calendar gives both screens a calendar to show.
        val calendar = CalendarEntity().apply { title = "A Shift"; save() }
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        assertEquals(listOf("Tap to add a new shift calendar."), coachMarks(CalendarListActivity::class.java))
        val home = coachMarks(CalendarActivity::class.java)
        // Only the last two home-screen marks are checked: the second-to-last by its full text,
        // the last by how it begins.
        assertEquals("Double tap a day to quickly add an event to your calendar.", home[home.size - 2])
        assertTrue(home.last().startsWith("Tap here to create, edit and manage all your Spark calendars"))
    }

    @Test
    fun deviceCalendarsAreListedWritableAndVisiblePerSchedulerCalendar() {
        // The added calendar has read access only, so the service reports it as not writable. The
        // provider's "Phone calendar" is listed first and is writable.
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "local")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Holidays")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ)
        })
        val service = CalendarService.sharedInstance
        val calendars = service.getDeviceCalendars(app)
        assertEquals(listOf("Phone calendar" to true, "Holidays" to false), calendars.map { it.displayName to it.isWriteable })

        val first = CalendarEntity().apply { title = "A Shift"; save() }
        val second = CalendarEntity().apply { title = "B Shift"; save() }
        UserPreferences.selectedSchedulerCalendarId = first.id!!
        // No device calendar ids have been set yet, so none is visible.
        assertEquals(emptyList<String>(), service.getVisibleDeviceCalendars(app).map { it.displayName })
        // The ids are set while the first calendar is selected; for the second calendar the
        // service returns none, so the setting holds per scheduler calendar.
        UserPreferences.setVisibleDeviceCalendarIds(listOf(calendars[0].calendarId))
        assertEquals(listOf("Phone calendar"), service.getVisibleDeviceCalendars(app).map { it.displayName })
        assertEquals(emptyList<String>(), service.getVisibleDeviceCalendars(app, SchedulerCalendarObject(second)).map { it.displayName })

        // With read permission denied, the service returns an empty list.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR)
        assertEquals(0, service.getDeviceCalendars(app).size)
    }

    @Test
    fun androidEventInsertUpdateAndDeleteChangeTheDeviceRows() {
        // single holds because the provider starts with exactly one calendar.
        val calendarId = CalendarService.sharedInstance.getDeviceCalendars(app).single().calendarId.toLong()
        fun row(id: Long) = app.contentResolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            arrayOf("title", "dtend", "duration", "rrule", "customAppUri"), null, null, null)!!.use { c ->
            if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else null }
        // Counts every row in the provider's events table, the app's rows and any others alike.
        fun eventCount() = app.contentResolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!.use { it.count }

        // Insert a recurring event: DURATION instead of DTEND.
        val event = AndroidEvent().apply {
            // dtStart 0 to dtEnd 86,400,000 ms spans one whole day.
            this.calendarId = calendarId; title = "Shift: A"; allDay = true; dtStart = 0; dtEnd = 86_400_000
            recurrenceRule = "FREQ=DAILY;INTERVAL=3"; customAppUri = "crewcal://syncedworkday/1/0"
        }
        event.save()
        assertTrue(event.id > 0)
        // With a rule set, the end is written as a duration instead: 86,400,000 ms / 1000 gives
        // "P86400S", and DTEND stays null.
        assertEquals(listOf("Shift: A", null, "P86400S", "FREQ=DAILY;INTERVAL=3", "crewcal://syncedworkday/1/0"), row(event.id))
        val read = CalendarService.sharedInstance.getAndroidEvent(event.id)!!
        // Read back through the service, the event has the same calendar, is all-day, and counts
        // as synced from a work day for this syncedworkday URI.
        assertEquals(listOf(calendarId, true, true), listOf(read.calendarId, read.allDay, read.wasSyncedFromWorkDay()))

        // Update to a single event: DTEND back, rule and duration cleared; the row keeps its id.
        event.apply { title = "Shift: B"; recurrenceRule = null }.save()
        // Without a rule, DTEND is written again as "86400000", and DURATION and RRULE are
        // cleared.
        assertEquals(listOf("Shift: B", "86400000", null, null, "crewcal://syncedworkday/1/0"), row(event.id))
        // The count of 2 covers this row plus one the provider held before the insert, as the
        // count of 1 at the end shows.
        assertEquals(2, eventCount())

        event.delete()
        // The deleted row's query finds nothing, so row returns null.
        assertNull(row(event.id))

        // Without calendar write permission nothing is written.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR)
        AndroidEvent().apply { this.calendarId = calendarId; title = "Denied" }.save()
        // The denied save adds no row; only the row present from the start remains.
        assertEquals(1, eventCount())
    }
}
