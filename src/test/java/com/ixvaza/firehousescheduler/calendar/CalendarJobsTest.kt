/*
 * Runs the app's calendar features from the screens that start them: launch routing from the
 * splash screen, building a calendar from a department template and a custom template, choosing,
 * editing and deleting calendars in the list, and the month view with its shifts, events, swipes,
 * month picker and day list. Data comes from entities saved straight to the repository, from
 * DeviceCalendarProvider registered in setUp, and from a CloudStandIn server in the tests that
 * start one. Activities are built through build, which records controllers for tearDown, and the
 * main looper advances in 100 ms steps so posted and delayed work runs. The tall screen qualifier
 * gives the lists and the month grid room to lay out the rows the tests look for.
 */
package com.ixvaza.firehousescheduler.calendar

import MelriNix.data.Database
import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CalendarEditActivity
import com.ixvaza.firehousescheduler.activities.CalendarListActivity
import com.ixvaza.firehousescheduler.activities.ChooseShiftScheduleTemplateActivity
import com.ixvaza.firehousescheduler.activities.MonthPickerActivity
import com.ixvaza.firehousescheduler.activities.SplashActivity
import com.ixvaza.firehousescheduler.common.ShiftColorCache
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.components.CalendarMonthView
import com.ixvaza.firehousescheduler.fragments.CalendarMonthViewFragment
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.CloudStandIn
import standin.DeviceCalendarProvider
import java.net.BindException
import java.time.Duration

/** Calendar jobs, each from the screen the app starts it from. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CalendarJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until startCloud succeeds; tearDown stops it only if it was started.
     */
    private var cloud: CloudStandIn? = null
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        // Registered before any screen reads device calendars; the granted permissions let the
        // calendar and notification permission checks pass.
        DeviceCalendarProvider.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Destroyed screens leave the event bus, so later tests' posts do not reach them.
        controllers.forEach { runCatching { it.destroy() } }
        // Cancels the sync timer before the state is cleared under lockObject, so a pending sync
        // does not fire in a later test.
        CloudConnectService.INSTANCE.run { triggerSyncTimer?.cancel(); synchronized(lockObject) { clearAll() } }
        cloud?.stop()
        // The color cache outlives a test; clearing it keeps one test's shift colors out of the
        // next.
        ShiftColorCache.clear()
        EventBusService.sharedInstance.eventBus.unregister(FirehouseSchedulerApplication.appContext)
        DatabaseRepository.clear()
    }

    /**
     * idleFor advances the main looper's clock by 100 ms and runs everything due by then, delayed
     * posts included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper until background work has posted what the condition waits for. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Checks the condition before idling, so one that already holds returns at once, and fails
        // after 20 seconds; the final idle runs work posted along with the awaited result.
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /**
     * Retries every 500 ms for up to 60 seconds while the port is still taken; the loop ends as
     * soon as one start succeeds.
     */
    private fun startCloud() {
        val until = System.currentTimeMillis() + 60_000
        while (cloud == null) try { cloud = CloudStandIn.start() } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
    }

    /**
     * A null intent lets Robolectric build the default intent for the class; the controller is
     * returned so tests can pause, resume or recreate the screen.
     */
    private fun <T : Activity> build(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).setup().also { controllers.add(it); idle() }

    private fun <T : Activity> open(type: Class<T>) = build(type).get()

    /** Builds the activity `from` started last, checking its class. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Removes that start request from the shadow's record, so a second call sees the one after
        // it.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return build(type, intent).get()
    }

    /** The activities a fresh splash screen starts, in start order (the last one is on top). */
    private fun splashRoute(): List<String> {
        // A new splash screen each call; the application's record of started activities is drained
        // completely, so the next call sees only its own starts.
        open(SplashActivity::class.java)
        // The drained requests are reversed into start order and named by the last segment of the
        // short class name.
        return generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.shortClassName.substringAfterLast('.') }.toList().reversed()
    }

    /** The row of a RecyclerView list showing the given title. */
    private fun row(list: RecyclerView, title: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() == title }

    /**
     * Depth-first search of the whole tree for TextViews, buttons included, whose text equals the
     * given text exactly.
     */
    private fun withText(root: View, text: String): List<View> = when {
        root is TextView && root.text.toString() == text -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { withText(root.getChildAt(it), text) }
        else -> listOf()
    }

    private fun clickDialogItem(text: String) {
        // Takes the latest dialog of either AlertDialog class, finds the item by its string form,
        // and clicks it with performItemClick, which needs no row view.
        val dialog = ShadowDialog.getLatestDialog()
        val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as android.app.AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    /** A calendar with default event types and a two-day rotation from `start`: shift A (red), then off. */
    private fun saveCalendar(title: String, start: DateTime): CalendarEntity {
        val calendar = CalendarEntity().apply { this.title = title; save() }
        val a = ShiftTypeEntity().apply { name = "A"; hexColor = "#FF0000"; this.calendar.attach(calendar); save() }
        val schedule = ShiftScheduleEntity().apply { startDate = start; this.calendar.attach(calendar); save() }
        // Work day 0 holds one shift of type A and work day 1 one shift with no type, the off day;
        // displayOrder sets their order.
        listOf(a, null).forEachIndexed { i, type ->
            val day = WorkDayEntity().apply { displayOrder = i; shiftSchedule.attach(schedule); save() }
            ShiftEntity().apply { workDay.attach(day); type?.let { shiftType.attach(it) }; save() }
        }
        // Each default event type is attached to this calendar and saved, which the month test's
        // Education type needs.
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
        return calendar
    }

    @Test
    fun launchRoutesToMigrationLoginOrTheCalendarStack() {
        // With no data and never signed in, the splash screen sends only to login.
        assertEquals(listOf("LoginActivity"), splashRoute())

        // One row in the legacy schedules table makes migration the first start; take(1) checks
        // only that one.
        val legacy = Database.open(app).writableDatabase
        legacy.insert(Database.TABLE_SCHEDULES, null, ContentValues().apply { put(Database.Schedule.NAME, "Old") })
        assertEquals(listOf("MigrateLegacyDataActivity"), splashRoute().take(1))
        // Closed and deleted so the legacy data does not send the later launches to migration.
        legacy.close()
        app.deleteDatabase(Database.DATABASE_NAME)

        // Signed in without any calendar: the calendar screen starts and the calendar list goes on
        // top of it.
        UserPreferences.hasAuthenticated = true
        assertEquals(listOf("CalendarActivity", "CalendarListActivity"), splashRoute())
        // With a calendar saved, the calendar screen opens even when signed out.
        CalendarEntity().apply { title = "A Shift"; save() }
        UserPreferences.hasAuthenticated = false
        assertEquals(listOf("CalendarActivity"), splashRoute())
    }

    @Test
    fun createCalendarFromDepartmentTemplate() {
        startCloud()
        // A signed-in member, and a department template another member submitted.
        val http = OkHttpClient()
        // Sends a form POST, adding X-AUTH-KEY only when a key is given, and returns the body
        // text; a missing body throws.
        fun post(path: String, key: String?, vararg form: Pair<String, String>) = http.newCall(Request.Builder()
            .url("http://127.0.0.1:8787/$path").apply { key?.let { header("X-AUTH-KEY", it) } }
            .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build()).execute().body!!.string()
        val signIn = com.google.gson.JsonParser.parseString(post("members/register", null, "name" to "Pat", "email" to "pat@example.com", "password" to "secret1")).asJsonObject
        val key = signIn["auth_key"].asString
        // The template has a three-shift pattern and a color for shift A only; the final checks
        // expect both on the created calendar.
        post("members/department-shift-schedules", key, "location" to "Texas, USA", "department_name" to "Austin FD", "type" to "Fire",
            "shift_pattern" to "A,B,C", "start_date" to "2024-01-01 06:00:00", "shift_type_data" to "[{\"name\":\"A\",\"color\":\"#112233\"}]")
        // The app signs in with the key that submitted the template.
        CloudConnectService.INSTANCE.setUser(signIn["member"].asJsonObject["data"].asJsonObject["id"].asLong, "pat@example.com", key)

        val list = open(CalendarListActivity::class.java)
        shadowOf(list).clickMenuItem(R.id.addButton)
        val edit = next(list, CalendarEditActivity::class.java)
        /** Picks a row of the schedule chooser the editor started; `custom` first shows the custom choices. */
        fun choose(title: String, custom: Boolean) {
            // The editor starts the chooser for a result; the same intent builds the chooser and
            // later carries its result back.
            val chooserIntent = shadowOf(edit).nextStartedActivityForResult.intent
            val chooser = build(ChooseShiftScheduleTemplateActivity::class.java, chooserIntent).get()
            val templates = chooser.findViewById<RecyclerView>(R.id.listView)
            // The wait ends once more than two rows are laid out, so loaded templates are in the
            // list before a row is looked up.
            waitFor("templates") { templates.childCount > 2 }
            if (custom) chooser.findViewById<View>(R.id.toggleViewButton).performClick().also { idle() }
            row(templates, title).performClick()
            assertTrue(chooser.isFinishing)
            // Hands the result intent the chooser set to the editor, as on return, after which the
            // editor shows its schedule page.
            shadowOf(edit).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
            idle()
            assertEquals("Add Shift Schedule", edit.title)
        }
        choose("Austin FD (Fire)", false)
        // Saves the department schedule, after which the editor offers adding another.
        shadowOf(edit).clickMenuItem(R.id.saveButton) // "Done"
        idle()
        // A second schedule from February 2024, custom with three shifts a day: one work day, first shift A.
        withText(edit.window.decorView, "Add a Shift Schedule").single().performClick()
        // Custom templates appear only after the toggle button, so custom is true here.
        choose("8 Hour Shifts (3 shifts per day)", true)
        val schedule = edit.findViewById<View>(R.id.editShiftScheduleContainer)
        // The date picker's month is zero-based, so month 1 and day 1 set 1 February 2024.
        schedule.findViewById<View>(R.id.dateText).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 1, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        withText(schedule, "Add a Work Day").single().performClick()
        // A new work day's shift buttons read Off; the first is set to A through the item dialog.
        withText(schedule, "Off").filterIsInstance<android.widget.Button>().first().performClick()
        clickDialogItem("A")
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertEquals("Add Calendar", edit.title)
        edit.findViewById<EditText>(R.id.editText).setText("Station 7")
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(edit.isFinishing)

        // Only one calendar exists, so single finds the saved one.
        val calendar = EntityQueryBuilder(CalendarEntity::class).all().single()
        assertEquals("Station 7", calendar.title)
        assertEquals(calendar.id, UserPreferences.selectedSchedulerCalendarId)
        // Both sides are parsed, so colors are compared and not the text of the hex strings.
        assertEquals(Util.hexStringToColor("#112233"), Util.hexStringToColor(calendar.shiftTypes.select().where("name", "A").first()!!.hexColor))
        // Each schedule becomes a list of work days and each work day the names of its shifts in
        // order, a dash for a shift with no type: the pattern A,B,C gives three one-shift days and
        // the custom day gives "A--".
        val schedules = calendar.orderedShiftSchedules.all().map { s -> s.orderedWorkDays.all().map { d -> d.orderedShifts.all().joinToString("") { it.shiftType.get()?.name ?: "-" } } }
        assertEquals(listOf(listOf("A", "B", "C"), listOf("A--")), schedules)
        assertEquals(CalendarService.getDefaultEventTypes().size, calendar.eventTypes.all().size)
    }

    @Test
    fun editDeleteAndChooseCalendarsInTheList() {
        startCloud()
        // System calendars are fetched in the background; waiting until they arrive makes their
        // rows exist in the list.
        CalendarService.sharedInstance.fetchSystemCalendars()
        waitFor("system calendars") { CalendarService.sharedInstance.systemCalendars.isNotEmpty() }
        // Both share a start date; only the titles tell them apart in the list.
        val first = saveCalendar("A Shift", DateTime(2024, 1, 1, 0, 0))
        val second = saveCalendar("B Shift", DateTime(2024, 1, 1, 0, 0))
        UserPreferences.selectedSchedulerCalendarId = first.id!!
        val controller = build(CalendarListActivity::class.java)
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.listView)

        // Choose the active calendar, then the visible device and system calendars for it.
        row(list, "B Shift").performClick()
        idle()
        assertEquals(second.id, UserPreferences.selectedSchedulerCalendarId)
        // One row covers every device calendar, as the next check compares the whole list of
        // device calendar ids.
        row(list, "Phone calendar").performClick()
        idle()
        row(list, "US Holidays").performClick()
        idle()
        assertEquals(CalendarService.sharedInstance.getDeviceCalendars(app).map { it.calendarId }, UserPreferences.getVisibleDeviceCalendarIds())
        // The US Holidays row stores its id and checks its checkbox.
        assertEquals(listOf("us-holidays"), UserPreferences.visibleSystemCalendarIds)
        assertTrue(row(list, "US Holidays").findViewById<android.widget.CheckBox>(R.id.itemCheckbox).isChecked)

        // Edit the first calendar's title from its options menu.
        row(list, "A Shift").findViewById<View>(R.id.optionsButton).performClick()
        clickDialogItem("Edit")
        // Paused as when a new screen covers the list, then resumed below, after which the list is
        // expected to show the new title.
        controller.pause()
        val edit = next(activity, CalendarEditActivity::class.java)
        assertEquals("Edit Calendar", edit.title)
        edit.findViewById<EditText>(R.id.editText).setText("A Platoon")
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(edit.isFinishing)
        assertEquals("A Platoon", EntityQueryBuilder(CalendarEntity::class).where("id", first.id.toString()).first()!!.title)

        // Back on the list, delete it from its options menu.
        controller.resume()
        idle()
        row(list, "A Platoon").findViewById<View>(R.id.optionsButton).performClick()
        clickDialogItem("Delete")
        // Confirms the framework alert that asks before deleting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("B Shift"), EntityQueryBuilder(CalendarEntity::class).all().map { it.title })
    }

    @Test
    fun monthViewShowsShiftsAndEventsAndMovesBetweenMonths() {
        // Start of today, so it compares equal to the dates of the month view's days.
        val today = DateTime().withTimeAtStartOfDay()
        // The rotation starts on the first of this month, so day 1 is A, day 2 off and day 3 A
        // again.
        val calendar = saveCalendar("A Shift", today.withDayOfMonth(1))
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        // Makes every device calendar visible before the screen opens; the checks expect Dentist
        // appointment beside the saved Drill.
        UserPreferences.setVisibleDeviceCalendarIds(CalendarService.sharedInstance.getDeviceCalendars(app).map { it.calendarId })
        EventEntity().apply {
            title = "Drill"; startDate = today.plusHours(8); endDate = today.plusHours(10)
            // The event type is found by name among the calendar's default types.
            this.calendar.attach(calendar); eventType.attach(calendar.eventTypes.select().where("name", "Education").first() as EventTypeEntity); save()
        }

        val homeController = build(CalendarActivity::class.java)
        val home = homeController.get()
        fun monthView() = home.findViewById<View>(R.id.calendarContainer).let { (it as ViewGroup).getChildAt(0) as CalendarMonthView }
        @Suppress("UNCHECKED_CAST")
        fun <T> field(name: String): T = CalendarMonthView::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(monthView()) as T }
        // Private fields are read by reflection; getDeclaredField only finds fields declared on
        // CalendarMonthView itself.
        fun labels() = field<List<CalendarMonthView.CalendarEventLabel>>("eventLabels").map { it.title }
        // A point in the middle column, 60 % down, lies inside the grid's body, away from the
        // first and last weeks that can hold days of the neighbouring months.
        fun shownMonth() = monthView().let { it.dateForPoint(it.width / 2f, it.height * 0.6f)!!.monthOfYear }
        // Labels load in the background; the wait idles the looper until any appear.
        waitFor("event labels") { labels().isNotEmpty() }
        assertTrue(labels().containsAll(listOf("Drill", "Dentist appointment")))
        // The first three days of today's month, skipping the previous month's days that fill the
        // first week.
        val days = field<List<CalendarMonthView.CalendarDay>>("calendarDays").filter { it.date.monthOfYear == today.monthOfYear }.take(3)
        val red = Util.hexStringToColor("#FF0000")!!
        // Days 1 and 3 show shift A's red; day 2, with no shift type, shows the single color given
        // as a literal.
        assertEquals(listOf(listOf(red), listOf(0xFFCCCCCC.toInt()), listOf(red)), days.map { it.shiftColors })
        // The grid holds whole weeks: the last row ends on the last column, with no stray day after it.
        assertEquals(0, field<List<CalendarMonthView.CalendarDay>>("calendarDays").size % 7)

        // Swipe up to the next month, back to today, then pick a month.
        val view = monthView()
        val t = SystemClock.uptimeMillis()
        // A drag from y 900 to y 300 in two 20 ms steps at x 200, an upward swipe of 600 pixels,
        // which moves one month forward.
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 300f).forEachIndexed { i, (action, y) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 200f, y, 0))
        }
        idle()
        assertEquals(today.plusMonths(1).monthOfYear, shownMonth())
        home.findViewById<View>(R.id.todayButton).performClick()
        idle()
        assertEquals(today.monthOfYear, shownMonth())
        shadowOf(home).clickMenuItem(R.id.selectMonthButton)
        // The home screen is paused and stopped while the picker is in front, and restarted after
        // the result is delivered.
        homeController.pause().stop()
        val pickerIntent = shadowOf(home).nextStartedActivityForResult.intent
        val picker = build(MonthPickerActivity::class.java, pickerIntent).get()
        val grid = picker.findViewById<GridView>(R.id.monthPickerGridView)
        // The item's date is read from the adapter before the click, so the check does not depend
        // on which month that position stands for.
        val picked = grid.adapter.getItem(503) as DateTime
        grid.performItemClick(null, 503, 503L)
        assertTrue(picker.isFinishing)
        shadowOf(home).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        homeController.restart().start().resume()
        idle()
        assertEquals(picked.monthOfYear, shownMonth())

        // Tap today: the day list shows today's events.
        home.findViewById<View>(R.id.todayButton).performClick()
        idle()
        val v = monthView()
        // Scans the view on a 10 pixel grid for the first point inside today's cell; tapping 5
        // pixels further in stays inside it.
        val point = (0 until v.width step 10).flatMap { x -> (0 until v.height step 10).map { y -> x to y } }
            .first { (x, y) -> v.dateForPoint(x.toFloat(), y.toFloat()) == today }
        val now = SystemClock.uptimeMillis()
        // Down and up 50 ms apart at one point form a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.first + 5f, point.second + 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.first + 5f, point.second + 5f, 0))
        // Advances the clock half a second so delayed work the tap posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val dayList = home.findViewById<ListView>(R.id.eventList)
        waitFor("day list") { dayList.adapter != null }
        // Sorted on both sides, as only the set of titles is checked.
        assertEquals(listOf("Drill", "Dentist appointment").sorted(), (0 until dayList.adapter.count).map { (dayList.adapter.getItem(it) as EventObject).title }.sorted())

        // A month page that the system recreates, as after a rotation, keeps its month.
        home.supportFragmentManager.beginTransaction().add(CalendarMonthViewFragment.newInstance(2, 2020), "restored").commitNow()
        // recreate destroys and rebuilds the activity; the tagged fragment is looked up in the new
        // activity's fragment manager after being restored from saved state.
        val restored = homeController.recreate().get().supportFragmentManager.findFragmentByTag("restored") as CalendarMonthViewFragment
        // The restored fragment was created for month 2 of 2020 and still names February 2020.
        assertEquals("February 2020", CalendarMonthView::class.java.getDeclaredField("monthName").let { it.isAccessible = true; it.get(restored.calendarMonthView) })
    }
}
