/*
 * Covers the statistics screens reached from the calendar menu, the accrual settings, the personal
 * catalog of certifications, exposures and continuing education, and trade/swap partners that
 * include department members from a local CloudStandIn server. setUp pins the Joda clock and saves
 * a selected calendar with the default event types. Accruals, year and month totals and expiry
 * reminders therefore come out the same on every run. Each screen is opened from the intent the
 * previous one started, and form rows are read only after the screen's background work has
 * attached its form. Edit screens save or delete through their menu and then wait until they
 * finish.
 */
package com.ixvaza.firehousescheduler.stats

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.CertificationEditActivity
import com.ixvaza.firehousescheduler.activities.CertificationListActivity
import com.ixvaza.firehousescheduler.activities.ContactEditActivity
import com.ixvaza.firehousescheduler.activities.ContactListActivity
import com.ixvaza.firehousescheduler.activities.ContinuingEducationEditActivity
import com.ixvaza.firehousescheduler.activities.ContinuingEducationListActivity
import com.ixvaza.firehousescheduler.activities.EventEditActivity
import com.ixvaza.firehousescheduler.activities.ExposureEditActivity
import com.ixvaza.firehousescheduler.activities.ExposureListActivity
import com.ixvaza.firehousescheduler.activities.SchedulerEventListActivity
import com.ixvaza.firehousescheduler.activities.StatByContactActivity
import com.ixvaza.firehousescheduler.activities.StatByEventActivity
import com.ixvaza.firehousescheduler.activities.StatListActivity
import com.ixvaza.firehousescheduler.activities.StatPeriodicallyActivity
import com.ixvaza.firehousescheduler.activities.StatTotalsActivity
import com.ixvaza.firehousescheduler.activities.StatTotalsMonthActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.CloudStandIn
import java.net.BindException

/** Statistics, the personal catalog and trade/swap partners, each from the screen the app starts it from. */
@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    /**
     * The calendar that events and contacts are attached to.
     */
    private lateinit var calendar: CalendarEntity

    @Before
    fun setUp() {
        // Pins Joda's "now" to noon in mid-year; every total and reminder below counts from it.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 6, 15, 12, 0).millis)
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        // The default types provide the names looked up by type(): Sick Leave, Overtime, Comp
        // Time, Trade and the rest.
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() {
        // Restores the system clock so later tests see real time.
        DateTimeUtils.setCurrentMillisSystem()
        DatabaseRepository.clear()
    }

    /**
     * Polls with a main-looper drain and a 20 ms sleep between tries, fails after 20 seconds, and
     * drains once more at the end.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds the activity named by the next intent recorded for from, and keeps only the activity.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T = controller(from, type).get()

    /**
     * Looks up the calendar's event type by name; !! fails the test if the default types lack it.
     */
    private fun type(name: String) = calendar.eventTypes.select().where("name", name).first()!!

    /**
     * Saves an event of the named type. The end is start plus hours truncated to whole hours, used
     * sets isTimeLost, and contact is attached only when given.
     */
    private fun event(type: String, start: DateTime, hours: Double, used: Boolean = false, contact: ContactEntity? = null) = EventEntity().apply {
        title = type; startDate = start; endDate = start.plusHours(hours.toInt()); isTimeLost = used
        calendar.attach(this@StatsJobsTest.calendar); eventType.attach(type(type)); contact?.let { this.contact.attach(it) }; save()
    }

    /** The row's shown figures ("value1" or "value1 | value2"), once the screen's background work has attached the form. */
    private fun FormActivity.rows(): Map<String, String> {
        // form is read inside runCatching because reading it before the screen sets it throws. The
        // wait also needs the form's layout to be attached.
        waitFor { runCatching { form }.isSuccess && form.layout != null }
        // Maps each info row's label to its shown text. " | " and the second value are added only
        // while that view is visible, so "+ 40.00 | - 12.00" gives earned then used.
        return form.allInputs().filterIsInstance<InfoInput>().associate { input ->
            val v = input.layout!!
            val second = v.findViewById<TextView>(R.id.value2View)!!
            input.label!! to v.findViewById<TextView>(R.id.value1View)!!.text.toString() +
                (if (second.visibility == View.VISIBLE) " | " + second.text else "")
        }
    }

    private fun FormActivity.click(label: String) {
        // rows() is called for its wait, so the form exists before the search.
        rows()
        // A row that holds a button is clicked through that button; any other row is clicked
        // through its own layout.
        form.allInputs().first { it.label == label }.layout!!.let { (it.findViewById<View>(R.id.button) ?: it).performClick() }
    }

    private fun SchedulerEventListActivity.titles(): List<String> {
        val list = findViewById<ListView>(R.id.listView)!!
        // Waits until the latest dialog has closed before reading the adapter.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.subtitleTextView)!!.text.toString() }
    }

    @Test
    fun statisticsFromCalendarMenuShowFiguresPerPeriodMonthEventAndContact() {
        // Sick Leave accrues 8 hours a month on a carried balance of 10. By the pinned clock the
        // list shows 10 + 40 earned - 12 used = 38; the later 8-hour use is left out until the end
        // date is moved past it.
        type("Sick Leave").apply {
            accrualStartDate = DateTime(2024, 1, 1, 0, 0); accrualPeriod = EventTypeEntity.AccrualPeriod.Monthly
            timeAccruedPerPeriod = 8.0; timeCarriedOver = 10.0; save()
        }
        event("Sick Leave", DateTime(2024, 3, 4, 8, 0), 12.0, used = true)
        event("Sick Leave", DateTime(2024, 7, 1, 8, 0), 8.0, used = true)
        event("Overtime", DateTime(2023, 11, 10, 8, 0), 5.0)
        // Overtime counts per year: the older 5 hours stand alone, while this year's 3 + 2 earned
        // minus 1 used give the 4.00 shown on the list.
        event("Overtime", DateTime(2024, 2, 3, 8, 0), 3.0)
        event("Overtime", DateTime(2024, 2, 20, 8, 0), 1.0, used = true)
        event("Overtime", DateTime(2024, 5, 1, 8, 0), 2.0)
        type("Comp Time").apply { accrualStartDate = DateTime(2024, 1, 1, 0, 0); save() }
        // Comp Time: 6 earned minus 2 used gives 4.00.
        event("Comp Time", DateTime(2024, 4, 1, 8, 0), 6.0)
        event("Comp Time", DateTime(2024, 4, 10, 8, 0), 2.0, used = true)
        val alex = ContactEntity().apply { name = "Alex"; calendar.attach(this@StatsJobsTest.calendar); save() }
        val sam = ContactEntity().apply { name = "Sam"; calendar.attach(this@StatsJobsTest.calendar); save() }
        // Trade is split by contact: Alex nets 10 - 4 = 6 and Sam has 3 used, which match the
        // list's + 6.00 and - 3.00.
        event("Trade", DateTime(2024, 3, 1, 8, 0), 10.0, contact = alex)
        event("Trade", DateTime(2024, 3, 8, 8, 0), 4.0, used = true, contact = alex)
        event("Trade", DateTime(2024, 4, 2, 8, 0), 3.0, used = true, contact = sam)

        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.statisticsButton)
        val list = next(home, StatListActivity::class.java)
        // Holiday Time and Vacation have no events and show 0.00.
        assertEquals(mapOf("Comp Time" to "4.00 hour(s)", "Holiday Time" to "0.00 hour(s)", "Overtime" to "4.00 hour(s)",
            "Sick Leave" to "38.00 hour(s)", "Trade" to "+ 6.00 hour(s) | - 3.00 hour(s)", "Vacation" to "0.00 hour(s)"), list.rows())

        list.click("Sick Leave")
        val sick = next(list, StatPeriodicallyActivity::class.java).also { waitFor { !it.isReloading } }
        assertEquals("38.00", sick.rows()["Hours available"])
        assertEquals("+ 40.00 | - 12.00", sick.rows()["Hours earned/used"])
        (sick.form.allInputs().first { it.label == "Display To" } as DateInput).value = DateTime(2024, 12, 31, 0, 0)
        // Moving Display To to the year's end brings the later 8-hour use into range, so 38 - 8 =
        // 30. The new end date is also stored in UserPreferences.
        waitFor { sick.rows()["Hours available"] == "30.00" }
        assertEquals(DateTime(2024, 12, 31, 0, 0), UserPreferences.statPeriodicallyEndDatePreference)

        list.click("Overtime")
        val overtime = next(list, StatTotalsActivity::class.java)
        assertEquals(mapOf("2023" to "5.00 hour(s)", "2024" to "4.00 hour(s)"), overtime.rows())
        overtime.click("2024")
        val months = next(overtime, StatTotalsMonthActivity::class.java)
        // February nets 3 - 1 = 2; March has no overtime and shows 0.00.
        assertEquals("2.00 hour(s)", months.rows()["February"])
        assertEquals("2.00 hour(s)", months.rows()["May"])
        assertEquals("0.00 hour(s)", months.rows()["March"])
        months.click("February")
        // Tapping a month lists its events whether used or not, so both February events appear.
        assertEquals(2, next(months, SchedulerEventListActivity::class.java).titles().size)

        list.click("Comp Time")
        val comp = next(list, StatByEventActivity::class.java).also { waitFor { !it.isReloading } }
        assertEquals("+ 6.00 | - 2.00", comp.rows()["Hours earned/used"])
        assertEquals("4.00", comp.rows()["Hours available"])

        list.click("Trade")
        val trade = next(list, StatByContactActivity::class.java)
        assertEquals(mapOf("Alex" to "6.00 hour(s)", "Sam" to "3.00 hour(s)"), trade.rows())
        trade.click("Alex")
        val alexTotals = next(trade, StatTotalsActivity::class.java)
        assertEquals(mapOf("2024" to "6.00 hour(s)"), alexTotals.rows())
        // The contact's totals screen ends with a row that lists every trade with that contact.
        alexTotals.click("View All Trade w/ Alex")
        assertEquals(2, next(alexTotals, SchedulerEventListActivity::class.java).titles().size)
    }

    @Test
    fun accrualSetUpUsesTheShownFrequencyKeepsValuesOnPartialNumbersAndHoursOnUnitSwitch() {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.statisticsButton)
        val list = next(home, StatListActivity::class.java)
        list.click("Sick Leave")
        val sick = next(list, StatPeriodicallyActivity::class.java).also { waitFor { !it.isReloading } }
        // Each field gets "." first and then the number, so the screen meets a partial number
        // before a whole one; the stored values checked below are still 4 and 10.
        for (text in listOf(".", "4")) (sick.input("Accrual rate") as TextInput).setValue(text)
        for (text in listOf(".", "10")) (sick.input("Start date current balance") as TextInput).setValue(text)
        // Weekly, as shown: 23 whole weeks since 1 January at 4 hours, plus the balance of 10.
        waitFor { sick.rows()["Hours available"] == "102.00" }
        (sick.input("Stats Unit") as SelectInput).let { it.value = EventTypeEntity.StatUnit.Days.value; it.value = EventTypeEntity.StatUnit.Hours.value }
        assertEquals(10.0 to 4.0, type("Sick Leave").let { it.timeCarriedOver to it.timeAccruedPerPeriod })
        // A newly built list screen reads the saved settings and shows the same 102.00.
        assertEquals("102.00 hour(s)", Robolectric.buildActivity(StatListActivity::class.java).setup().get().rows()["Sick Leave"])

        list.click("Comp Time")
        val comp = next(list, StatByEventActivity::class.java).also { waitFor { !it.isReloading } }
        for (text in listOf(".", "10")) (comp.input("Start date current balance") as TextInput).setValue(text)
        (comp.input("Unit") as SelectInput).let { it.value = EventTypeEntity.StatUnit.Days.value; it.value = EventTypeEntity.StatUnit.Hours.value }
        // Comp Time's own "Unit" input goes through the same switch and keeps its balance of 10.
        assertEquals(10.0, type("Comp Time").timeCarriedOver)
    }

    /**
     * Works like next but returns the controller, so tapRow can pause and resume the list screen.
     */
    private fun <T : Activity> controller(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun FormActivity.input(label: String) = form.allInputs().first { it.label == label }

    /** Taps the list screen's row (after a resume, as on return from the edit screen). */
    private fun ActivityController<out Activity>.tapRow(text: String) {
        // Pausing and resuming makes the list reload, as it does when an edit screen closes, and
        // the idle lets that reload land before the rows are read.
        pause().resume(); shadowOf(Looper.getMainLooper()).idle()
        val list = get().findViewById<ListView>(R.id.listView)!!
        // Picks the first adapter row whose text1 equals text; first fails the test when none
        // matches.
        val i = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text1)!!.text == text }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
    }

    /**
     * The edit screen finishes only after its save completes, so waiting on that keeps the next
     * step from reading old rows.
     */
    private fun save(edit: Activity) { shadowOf(edit).clickMenuItem(R.id.saveButton); waitFor { edit.isFinishing } }

    private fun delete(edit: Activity) {
        // Delete asks for confirmation, and the positive button confirms it.
        shadowOf(edit).clickMenuItem(R.id.deleteButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { edit.isFinishing }
    }

    /**
     * Only expiry reminders count, and their messages are sorted so the order in which they were
     * made does not matter.
     */
    private fun reminders() = EntityQueryBuilder(LocalNotificationEntity::class).all()
        .filter { it.title == "Certification Expiration Reminder" }.map { it.message!! }.sorted()

    @Test
    fun personalCatalogAddsEditsAndDeletesAndRebuildsCertificationReminders() {
        val stats = Robolectric.buildActivity(StatListActivity::class.java).setup().get()
        stats.click("Certifications")
        val certs = controller(stats, CertificationListActivity::class.java)
        shadowOf(certs.get()).clickMenuItem(R.id.addButton)
        val addCert = next(certs.get(), CertificationEditActivity::class.java)
        (addCert.input("Name") as TextInput).setValue("EMT-B")
        (addCert.input("Expiration Date") as DateInput).value = DateTime(2024, 12, 15, 0, 0)
        save(addCert)
        // The expiry is six months after the pinned clock, and exactly the 1- and 3-month
        // reminders are made. Pushed a year further by the edit, it has four, and the 6-month one
        // sorts last.
        waitFor { reminders() == listOf("EMT-B: Certification expires in 1 month", "EMT-B: Certification expires in 3 month") }
        certs.tapRow("EMT-B")
        val editCert = next(certs.get(), CertificationEditActivity::class.java)
        (editCert.input("Expiration Date") as DateInput).value = DateTime(2025, 12, 15, 0, 0)
        save(editCert)
        waitFor { reminders().size == 4 && reminders().last() == "EMT-B: Certification expires in 6 month" }
        certs.tapRow("EMT-B")
        delete(next(certs.get(), CertificationEditActivity::class.java))
        // Deleting the certification removes its reminders too.
        waitFor { reminders().isEmpty() }
        assertEquals(0, EntityQueryBuilder(CertificationEntity::class).all().size)

        stats.click("Exposures")
        val exposures = controller(stats, ExposureListActivity::class.java)
        // The exposure list adds through a row labelled "Add an Exposure" rather than through the
        // menu.
        exposures.tapRow("Add an Exposure")
        val exposure = next(exposures.get(), ExposureEditActivity::class.java)
        (exposure.input("Incident Description") as TextInput).setValue("House fire")
        (exposure.input("Date") as DateInput).value = DateTime(2024, 5, 2, 0, 0)
        (exposure.input("Location") as TextInput).setValue("Main St")
        // The three type levels are found by tag, and the saved entity's display joins them with
        // commas.
        exposure.form.findInputByTag(ExposureEditActivity.FORM_TAG_TYPE_PRIMARY)!!.let { (it as SelectInput).value = "Fire" }
        (exposure.form.findInputByTag(ExposureEditActivity.FORM_TAG_TYPE_SECONDARY) as SelectInput).value = "Structure"
        (exposure.form.findInputByTag(ExposureEditActivity.FORM_TAG_TYPE_TERTIARY) as SelectInput).value = "Inhalation"
        save(exposure)
        assertEquals("Fire, Structure, Inhalation", EntityQueryBuilder(ExposureEntity::class).all().single().getTypeDataDisplay())
        exposures.tapRow("House fire")
        val editExposure = next(exposures.get(), ExposureEditActivity::class.java)
        (editExposure.input("Location") as TextInput).setValue("Oak Ave")
        save(editExposure)
        assertEquals("Oak Ave", EntityQueryBuilder(ExposureEntity::class).all().single().location)
        exposures.tapRow("House fire")
        delete(next(exposures.get(), ExposureEditActivity::class.java))
        assertEquals(0, EntityQueryBuilder(ExposureEntity::class).all().size)

        stats.click("Continuing Education")
        val courses = controller(stats, ContinuingEducationListActivity::class.java)
        shadowOf(courses.get()).clickMenuItem(R.id.addButton)
        val course = next(courses.get(), ContinuingEducationEditActivity::class.java)
        (course.input("Name") as TextInput).setValue("Airway")
        (course.input("Hours") as TextInput).setValue("2.5")
        (course.input("Type") as SelectInput).value = "trauma_flexible"
        save(course)
        // Course rows show the name and the hours as a decimal: 2.5 reads "Airway - 2.5", and the
        // edited 3 reads "Airway - 3.0".
        courses.tapRow("Airway - 2.5")
        val editCourse = next(courses.get(), ContinuingEducationEditActivity::class.java)
        (editCourse.input("Hours") as TextInput).setValue("3")
        save(editCourse)
        assertEquals(3.0, EntityQueryBuilder(ContinuingEducationEntity::class).all().single().hours!!, 0.0)
        courses.tapRow("Airway - 3.0")
        delete(next(courses.get(), ContinuingEducationEditActivity::class.java))
        assertEquals(0, EntityQueryBuilder(ContinuingEducationEntity::class).all().size)
    }

    /**
     * Posts the form fields to path on the local server and parses the JSON reply. X-AUTH-KEY is
     * sent only when key is not null.
     */
    private fun post(path: String, key: String?, vararg fields: Pair<String, String>): JsonObject {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("http://127.0.0.1:8787/$path").post(body).apply { key?.let { header("X-AUTH-KEY", it) } }.build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    @Test
    fun tradePartnersFromEventEditIncludeDepartmentMembers() {
        // Only this test starts the server, retrying while the port is taken for up to a minute.
        val until = System.currentTimeMillis() + 60_000
        var cloud: CloudStandIn? = null
        while (cloud == null) try { cloud = CloudStandIn.start() } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(500) }
        try {
            // Registers two members, and each posts join-department with its own auth key and the
            // same department email; the keys stay in order.
            val keys = listOf("Pat", "Lee").map { name ->
                post("members/register", null, "name" to name, "email" to "$name@example.com", "password" to "secret1")["auth_key"].asString
                    .also { post("members/join-department", it, "email" to "chief@station.org") }
            }
            // The app then acts as the first member, using that member's key.
            CloudConnectService.INSTANCE.setUser(1, "Pat@example.com", keys[0])

            val edit = Robolectric.buildActivity(EventEditActivity::class.java).setup().get()
            (edit.form.findInputByTag(EventEditActivity.FORM_TAG_EVENT_TYPE) as SelectInput).value = type("Trade")
            edit.click("Your Trade/Swap Partners")
            val partners = controller(edit, ContactListActivity::class.java)
            shadowOf(partners.get()).clickMenuItem(R.id.addButton)
            val add = next(partners.get(), ContactEditActivity::class.java)
            (add.input("Name") as TextInput).setValue("Alex")
            save(add)
            partners.tapRow("Alex")
            val rename = next(partners.get(), ContactEditActivity::class.java)
            (rename.input("Name") as TextInput).setValue("Alex B")
            save(rename)
            partners.tapRow("Lee")
            // Tapping the department member opens no edit screen.
            assertEquals(null, shadowOf(partners.get()).nextStartedActivity)
            val list = partners.get().findViewById<ListView>(R.id.listView)!!
            // Each row reads name|subtitle: the saved contact has an empty subtitle, and the
            // department member shows "Department member".
            assertEquals(listOf("Alex B|", "Lee|Department member"), (0 until list.adapter.count).map { i ->
                list.adapter.getView(i, null, list).let { it.findViewById<TextView>(R.id.text1)!!.text.toString() + "|" + it.findViewById<TextView>(R.id.text2)!!.text } })
            partners.tapRow("Alex B")
            delete(next(partners.get(), ContactEditActivity::class.java))
            // After the delete only Lee remains among the stored contacts, so the department
            // member is kept as a contact row too.
            assertEquals(listOf("Lee"), EntityQueryBuilder(ContactEntity::class).all().map { it.name })
        } finally {
            // The sync timer is cancelled and the service's state is cleared under its lock before
            // the server stops. This keeps a scheduled sync from reaching a stopped server and
            // keeps the signed-in member out of later tests.
            CloudConnectService.INSTANCE.let { cc -> cc.triggerSyncTimer?.cancel(); synchronized(cc.lockObject) { cc.clearAll() } }
            cloud.stop()
        }
    }
}
