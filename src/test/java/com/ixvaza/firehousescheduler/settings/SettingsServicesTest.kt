/*
 * Drives settings-menu jobs end to end under Robolectric: a support ticket and an account-deletion
 * request sent to a local CloudStandIn server, a calendar transfer code that is created, shared
 * and imported, the transfer serializer's numbering and relinking, and device-calendar sync. Each
 * test starts from a saved "Station 1" calendar that is selected and holds the default event
 * types. Tests move between screens by reading the intent each activity started and building the
 * next activity from it. Work that finishes off the main thread is awaited with waitFor, which
 * also drains the main looper between checks. tearDown stops background work and the server before
 * it clears the database.
 */
package com.ixvaza.firehousescheduler.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CalendarSyncActivity
import com.ixvaza.firehousescheduler.activities.CalendarTransferActivity
import com.ixvaza.firehousescheduler.activities.ChooseCalendarActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.activities.SupportTicketActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import java.io.ByteArrayInputStream
import java.net.BindException
import java.util.zip.ZipInputStream
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.CloudStandIn
import standin.DeviceCalendarProvider

/** Settings-menu jobs that reach the cloud stand-in or the device calendar. */
@RunWith(RobolectricTestRunner::class)
class SettingsServicesTest {
    /**
     * The scheduler calendar every test works on; the helpers below attach events and shift data
     * to it.
     */
    private lateinit var calendar: CalendarEntity
    /**
     * A server is started for each test and stopped in tearDown; supportRequests reads what it
     * received.
     */
    private lateinit var cloud: CloudStandIn

    @Before
    fun setUp() {
        // start throws BindException while the port is still held, for example by the previous
        // test's server. So this retries every half second for up to a minute and rethrows the
        // last exception after that.
        val until = System.currentTimeMillis() + 60_000
        while (true) try { cloud = CloudStandIn.start(); break } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
        // Saving gives the calendar its id, which the selection needs; selecting it before any
        // screen opens makes the screens show this calendar.
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        // Attaching the default types gives event() its "Overtime" type and gives the transfer
        // event types to copy.
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() {
        // Background work stops first, so nothing still running reaches the server or the database
        // after they are gone.
        BackgroundService.stop()
        cloud.stop()
        // Clearing the database keeps rows from one test out of the next.
        DatabaseRepository.clear()
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI updates and dialogs appear before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls condition, draining the main looper and sleeping 20 ms between tries, and fails with
     * the given description once 20 seconds pass. The final idle runs whatever the last step
     * posted before the caller checks the screen.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            idle(); Thread.sleep(20)
        }
        idle()
    }

    /**
     * Asserts that the intent names type, then creates, starts and resumes that activity with the
     * same intent so its extras reach it. The default is the next intent recorded for from; a
     * launch made for a result passes its own intent in.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>, intent: Intent = shadowOf(from).nextStartedActivity): T {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Opens the settings menu from the calendar's menu button and taps the entry. */
    private fun <T : Activity> fromMenu(key: String, type: Class<T>): Pair<MenuActivity, T> {
        // Each call builds a fresh home screen. Its menu button must start MenuActivity, whose
        // preference fragment gets the key clicked, and the click must start type. The menu is
        // returned as well, so a test can click another entry later.
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.menuButton)
        val menu = next(home, MenuActivity::class.java)
        (menu.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
        return menu to next(menu, type)
    }

    /**
     * Null when no dialog has been shown yet or it has no title; waitFor then keeps polling.
     */
    private fun alertTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    /**
     * Clicks a button of the latest dialog, positive by default, and idles so the click's effects
     * land.
     */
    private fun press(button: Int = DialogInterface.BUTTON_POSITIVE) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }
    /**
     * Flattens a view tree depth first, each view before its children, so filterIsInstance can
     * find any button or field on a screen.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())
    /**
     * single fails the test when no button or more than one button carries the label.
     */
    private fun Form.click(label: String) = allInputs().filterIsInstance<ButtonInput>().single { it.label == label }.layout!!.findViewById<Button>(R.id.button).performClick()

    /**
     * Saves an event from 8:00 to 10:00 today of the calendar's "Overtime" type, which the
     * transfer and sync tests look for by name.
     */
    private fun event(title: String) = EventEntity().apply {
        this.title = title; startDate = DateTime().withTimeAtStartOfDay().plusHours(8); endDate = startDate!!.plusHours(2)
        calendar.attach(this@SettingsServicesTest.calendar); eventType.attach(this@SettingsServicesTest.calendar.eventTypes.select().where("name", "Overtime").first()); save()
    }

    /** A two-day rotation: shift A, then a day off. */
    private fun shiftSchedule() {
        val a = ShiftTypeEntity().apply { calendar.attach(this@SettingsServicesTest.calendar); name = "A"; hexColor = "FF0000"; save() }
        // The schedule starts today, so its first work day falls today.
        val schedule = ShiftScheduleEntity().apply { calendar.attach(this@SettingsServicesTest.calendar); startDate = DateTime().withTimeAtStartOfDay(); save() }
        // Work day 0 gets the one shift of type A and day 1 gets none, which makes it the day off.
        // The sync test later sees these two days as "Shift: A" and "Shift: ".
        for (order in 0..1) {
            val day = WorkDayEntity().apply { displayOrder = order; shiftSchedule.attach(schedule); save() }
            if (order == 0) ShiftEntity().apply { workDay.attach(day); displayOrder = 0; shiftType.attach(a); save() }
        }
    }

    /**
     * Reads the server's private supportRequests list by reflection. The cast is unchecked, so
     * each entry is taken as a map of request fields to values, in arrival order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun supportRequests() = CloudStandIn::class.java.getDeclaredField("supportRequests").let { it.isAccessible = true; it.get(cloud) as List<Map<String, Any?>> }

    @Test
    fun supportTicketAndDeleteAccountRequestReachTheServerWithTheirZip() {
        val (menu, ticket) = fromMenu("need_help", SupportTicketActivity::class.java)
        val inputs = ticket.form.allInputs().filterIsInstance<TextInput>()
        // The three values fill the form's text inputs in order and come back as the name, email
        // and notes fields of the first request.
        listOf("Pat Doe", "pat@example.com", "The calendar is blank").forEachIndexed { i, text -> inputs[i].setValue(text) }
        ticket.form.click("Submit Support Request")
        // The first press confirms the dialog that submitting opens. Once the server has answered,
        // a "Confirmation" dialog appears, and closing it finishes the ticket screen.
        press()
        waitFor("ticket sent") { alertTitle() == "Confirmation" }
        press()
        assertTrue(ticket.isFinishing)

        (menu.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat).findPreference<Preference>("delete_account")!!.performClick()
        press(DialogInterface.BUTTON_NEGATIVE) // "Delete Account"
        // A title match alone could still be the ticket's earlier dialog, so the count of two
        // requests is checked as well.
        waitFor("deletion requested") { supportRequests().size == 2 && alertTitle() == "Confirmation" }
        // Destructuring takes the requests in arrival order: the ticket first, the deletion
        // second.
        val (sent, deletion) = supportRequests()
        assertEquals(listOf("Pat Doe", "pat@example.com", "The calendar is blank"), listOf(sent["name"], sent["email"], sent["notes"]))
        // The deletion lands in the same request list as the ticket and is told apart by this
        // notes text.
        assertEquals("DELETE ACCOUNT", deletion["notes"])
        for (request in listOf(sent, deletion)) {
            // Each request carries a zip whose first entry is the app database; an SQLite file
            // begins with the 15 bytes checked below.
            val zip = ZipInputStream(ByteArrayInputStream(request["support_data_file"] as ByteArray))
            assertEquals("firehouse_scheduler.db", zip.nextEntry!!.name)
            assertTrue(zip.readBytes().copyOf(15).decodeToString().startsWith("SQLite format 3"))
            // support_data is a JSON string that must contain a deviceInfo key.
            assertTrue(JsonParser.parseString(request["support_data"] as String).asJsonObject.has("deviceInfo"))
        }
    }

    @Test
    fun calendarTransferCodeIsSharedAndImportedByCode() {
        // The one event gives the transfer something to carry; it is checked again on the imported
        // copy.
        event("Drill")
        val (_, screen) = fromMenu("calendar_transfer", CalendarTransferActivity::class.java)
        // The transfer screen holds two CurrentFragment tabs. Sorting by the "tab" argument puts
        // the create tab before the import tab, whatever order the fragment manager lists them in,
        // and each tab becomes its flattened list of views.
        val (create, import) = screen.supportFragmentManager.fragments.filterIsInstance<CalendarTransferActivity.CurrentFragment>()
            .sortedBy { it.requireArguments().getInt("tab") }.map { it.requireView().all() }
        create.filterIsInstance<Button>().single { it.text == "Submit" }.performClick()
        waitFor("code created") { alertTitle()?.startsWith("Transfer Complete!") == true }
        // The creation dialog's title ends with the code, so the text after its last space is
        // taken as the code.
        val code = alertTitle()!!.substringAfterLast(' ')
        val share = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Share item 0 starts an "sms:" intent with the code in its body. Item 1 starts a chooser
        // whose wrapped EXTRA_INTENT is an ACTION_SENDTO mail that contains the code.
        share.clickOnItem(0)
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals("sms:", sms.dataString)
        assertEquals("Spark calendar code $code has been shared with you!", sms.getStringExtra("sms_body"))
        share.clickOnItem(1)
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        import.filterIsInstance<EditText>().single().setText(code)
        import.filterIsInstance<Button>().single { it.text == "Import" }.performClick()
        waitFor("imported") { alertTitle() == "Success" }
        press()
        assertTrue(screen.isFinishing)
        // The original calendar keeps its title, so the imported copy is found as "Station 1 (2)".
        val copy = EntityQueryBuilder(CalendarEntity::class).where("title", "Station 1 (2)").first()!!
        // The event arrives with its type linked, rendered here as the title plus the type name.
        assertEquals(listOf("Drill Overtime"), copy.events.select().all().map { "${it.title} ${it.eventType.get()!!.name}" })
        // Every event type of the source is copied, not only the one the event uses.
        assertEquals(calendar.eventTypes.select().all().size, copy.eventTypes.select().all().size)
    }

    @Test
    fun transferMappingNumbersEachEntityOnceAndRelinksThemOnRead() {
        shiftSchedule()
        event("Drill")
        // Serializes the calendar for transfer with the flag set to true, and keeps only the
        // "data" object, which holds the calendar and one array per entity class.
        val data = JsonParser.parseString(Serializer.serializeCalendarForTransfer(calendar.id!!, true)).asJsonObject["data"].asJsonObject
        // One number per entity across all classes; a reference carries the number of the entity it names.
        val ids = listOf("shifts", "shiftSchedules", "shiftTypes", "workDays", "eventTypes", "events").flatMap { data[it].asJsonArray.map { e -> e.asJsonObject["id"].asLong } } + data["calendar"].asJsonObject["id"].asLong
        // Equal sizes mean no number repeats across the seven groups.
        assertEquals(ids.size, ids.toSet().size)
        val event = data["events"].asJsonArray.single().asJsonObject
        val overtime = data["eventTypes"].asJsonArray.map { it.asJsonObject }.single { it["name"].asString == "Overtime" }
        // Comparing the JSON elements checks that the event's reference holds the Overtime type's
        // number.
        assertEquals(overtime["id"], event["eventType"].asJsonObject["id"])

        // Read in the import's order, every reference points at the entity read for that number.
        val mapper = EntityMapper()
        fun <T : BaseEntity> read(type: kotlin.reflect.KClass<T>, key: String) = BaseEntity.fromSerializedArray(type, data[key].asJsonArray, mapper)
        val copy = BaseEntity.fromSerialized(CalendarEntity::class, data["calendar"].asJsonObject, mapper)
        val types = read(EventTypeEntity::class, "eventTypes")
        val schedules = read(ShiftScheduleEntity::class, "shiftSchedules")
        val shiftTypes = read(ShiftTypeEntity::class, "shiftTypes")
        val days = read(WorkDayEntity::class, "workDays")
        val shifts = read(ShiftEntity::class, "shifts")
        val events = read(EventEntity::class, "events")
        // assertSame checks identity: each relation points at the very object read earlier, not at
        // an equal copy.
        assertSame(copy, schedules.single().calendar.get())
        assertSame(schedules.single(), days[0].shiftSchedule.get())
        assertSame(days[0], shifts.single().workDay.get())
        assertSame(shiftTypes.single(), shifts.single().shiftType.get())
        assertSame(types.single { it.name == "Overtime" }, events.single().eventType.get())
        // A number not read before is no reference: the relation is left empty.
        val orphan = JsonObject().apply { add("workDay", JsonObject().apply { addProperty("id", 999) }); addProperty("id", 1000) }
        assertNull(BaseEntity.fromSerialized(ShiftEntity::class, orphan, mapper).workDay.get())
    }

    /**
     * Returns the titles of device events whose customAppUri uses the crewcal scheme, sorted by
     * title. Rows the app did not write are left out, and comparisons do not depend on insert
     * order.
     */
    private fun deviceEvents(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(CalendarContract.Events.CONTENT_URI,
        arrayOf(CalendarContract.Events.TITLE), "customAppUri LIKE 'crewcal://%'", null, CalendarContract.Events.TITLE)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun calendarSyncWritesShiftsAndEventsToTheDeviceCalendarFollowsEditsAndRemovesThem() {
        // Registers the device calendar provider and grants read and write calendar permission
        // before any screen opens.
        DeviceCalendarProvider.register()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        shiftSchedule()
        val drill = event("Drill")
        val (_, screen) = fromMenu("calendar_sync", CalendarSyncActivity::class.java)
        // Finds a switch through the label of its form input.
        fun switch(label: String) = screen.form.allInputs().single { it.label == label }.layout!!.findViewById<SwitchCompat>(R.id.switchView)
        val status = screen.findViewById<TextView>(R.id.syncStatusTextView)
        assertEquals("Calendar Sync is currently disabled", status.text.toString())
        switch("Enable Calendar Sync").performClick()
        // The switch starts the calendar chooser for a result. The chooser is built from that same
        // intent and its first row is clicked. Its result code and intent are then delivered to
        // the sync screen as if the chooser had returned.
        val choose = shadowOf(screen).nextStartedActivityForResult
        val chooser = next(screen, ChooseCalendarActivity::class.java, choose.intent)
        chooser.findViewById<ListView>(R.id.listView).let { it.performItemClick(null, 0, 0) }
        shadowOf(screen).receiveResult(choose.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        waitFor("synced") { "3 events currently synced" in status.text }
        assertTrue(status.text.contains("syncing to your device calendar \"Phone calendar\""))
        // Three synced rows: the event plus one per work day of the two-day rotation. The day off
        // has no shift name, hence "Shift: ".
        assertEquals(listOf("Drill", "Shift: ", "Shift: A"), deviceEvents()) // a new calendar shows its shift days

        // Turning Show Shift Days off removes both work-day rows, which leaves only the event.
        switch("Show Shift Days").performClick()
        waitFor("shifts removed") { "1 event currently synced" in status.text }
        assertEquals(listOf("Drill"), deviceEvents())

        // An edit saved elsewhere is followed by the sync the app runs on EventsUpdated.
        drill.title = "Drill (moved)"; drill.save()
        EventBusService.sharedInstance.eventBus.post(EventsUpdated(SchedulerCalendarObject(calendar)))
        waitFor("edit synced") { deviceEvents().contains("Drill (moved)") }

        // Turning sync off asks for confirmation. Once confirmed, the app's rows leave the device
        // calendar and the calendar's syncAndroidCalendarId is cleared.
        switch("Enable Calendar Sync").performClick()
        press() // "Yes"
        waitFor("sync disabled") { status.text.toString() == "Calendar Sync is currently disabled" }
        assertEquals(listOf<String>(), deviceEvents())
        // Reloads the calendar from the database, so the cleared id is read from storage rather
        // than from the test's own object.
        assertNull(EntityQueryBuilder(CalendarEntity::class).where("id", calendar.id.toString()).first()!!.syncAndroidCalendarId)
    }
}
