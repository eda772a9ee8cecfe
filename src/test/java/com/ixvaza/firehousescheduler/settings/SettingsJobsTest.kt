package com.ixvaza.firehousescheduler.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import android.widget.SearchView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.common.eventbus.Subscribe
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BackupActivity
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.activities.TimezoneActivity
import com.ixvaza.firehousescheduler.activities.WebViewActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.lorribex.fluid.EntityQueryBuilder
import org.joda.time.DateTime
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.security.Permission
import java.security.Policy
import java.security.ProtectionDomain
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.lorribex.fluid.DatabaseRepository
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings menu (CalendarActivity menu button → MenuActivity) and the screens it opens (issue 13). */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var calendar: CalendarEntity
    private val zone = DateTimeZone.getDefault()
    private val policy = Policy.getPolicy()

    @Before
    fun setUp() {
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() {
        Policy.setPolicy(policy)
        BackgroundService.stop()
        DateTimeZone.setDefault(zone)
        DatabaseRepository.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            idle(); Thread.sleep(20)
        }
        idle()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Opens the settings menu from the calendar's menu button. */
    private fun openMenu(): MenuActivity {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.menuButton)
        return next(home, MenuActivity::class.java)
    }

    private val MenuActivity.prefs get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat
    private fun <T : Preference> MenuActivity.pref(key: String): T = prefs.findPreference<T>(key)!!

    @Test
    fun displaySettingsAreStoredSummarisedAndRedrawTheCalendar() {
        val menu = openMenu()
        val posted = mutableListOf<CalendarUpdated>()
        val listener = object { @Subscribe fun on(event: CalendarUpdated) { posted += event } }
        EventBusService.sharedInstance.eventBus.register(listener)
        listOf("use_24_hour_time", "zoom_calendar_view", "dark_calendar_theme", "show_neighboring_months")
            .forEach { menu.pref<SwitchPreference>(it).performClick() }
        assertTrue(UserPreferences.shouldUse24HourFormat && UserPreferences.shouldZoomCalendarView && UserPreferences.shouldUseDarkCalendarTheme)
        assertTrue(UserPreferences.shouldHideNeighboringMonths) // the switch shows the months, it was on
        for ((key, value) in listOf("start_day_of_week" to "1", "date_format" to "dmy")) {
            val list = menu.pref<ListPreference>(key)
            if (list.callChangeListener(value)) list.value = value
        }
        EventBusService.sharedInstance.eventBus.unregister(listener)
        assertEquals(1, UserPreferences.startDayOfWeek)
        assertEquals("dmy", UserPreferences.dateFormat)
        assertEquals("Monday", menu.pref<ListPreference>("start_day_of_week").summary)
        assertEquals("DD/MM/YYYY", menu.pref<ListPreference>("date_format").summary)
        assertEquals(List(6) { calendar.id }, posted.map { it.schedulerCalendar!!.calendarEntity.id })
        // A menu opened later shows the stored values.
        val again = openMenu()
        assertTrue(again.pref<SwitchPreference>("use_24_hour_time").isChecked)
        assertEquals(false, again.pref<SwitchPreference>("show_neighboring_months").isChecked)
        assertEquals("Monday", again.pref<ListPreference>("start_day_of_week").summary)
    }

    @Test
    fun timeZoneIsPickedBySearchAndBecomesTheDefault() {
        val menu = openMenu()
        menu.pref<Preference>("timezone").performClick()
        val picker = next(menu, TimezoneActivity::class.java)
        picker.findViewById<SearchView>(R.id.searchView).setQuery("tokyo", false)
        waitFor("filtered") { picker.items.size < picker.timezones.size }
        val list = picker.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("Asia/Tokyo"), picker.items)
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        assertTrue(picker.isFinishing)
        assertEquals("Asia/Tokyo", UserPreferences.defaultTimeZone)
        assertEquals("Asia/Tokyo", DateTimeZone.getDefault().id)
        Robolectric.buildActivity(MenuActivity::class.java).setup().get().let {
            idle(); assertEquals("Asia/Tokyo", it.pref<Preference>("timezone").summary)
        }
    }

    private fun alertTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    private fun press(button: Int = DialogInterface.BUTTON_POSITIVE) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }

    private fun event(title: String) = EventEntity().apply {
        this.title = title; startDate = DateTime().withTimeAtStartOfDay().plusHours(8); endDate = startDate!!.plusHours(2)
        calendar.attach(this@SettingsJobsTest.calendar); eventType.attach(this@SettingsJobsTest.calendar.eventTypes.select().first()); save()
    }

    private fun eventTitles() = EntityQueryBuilder(EventEntity::class).all().map { it.title }

    @Test
    fun backupToAPickedFolderIsListedAndRestoresAnEventDeletedAfterIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Android's AccessController.checkPermission grants everything; the JVM's asks the policy.
        Policy.setPolicy(object : Policy() { override fun implies(domain: ProtectionDomain?, permission: Permission?) = true })
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs() // the folder the user picks
        event("Drill")
        val menu = openMenu()
        menu.pref<Preference>("backups").performClick()
        val screen = next(menu, BackupActivity::class.java)
        screen.findViewById<View>(R.id.createBackupButton).performClick()
        val folderPicker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.action)
        shadowOf(screen).receiveResult(folderPicker, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")))
        waitFor("backup created") { alertTitle() == "Backup Created" }
        press()
        // The calendar screen also made its automatic backup in Downloads.
        val zip = File(UserPreferences.recentBackups.single { "Spark_Backup_" in it })
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download"), zip.parentFile)
        val list = screen.findViewById<ListView>(R.id.listView)
        val listed = (1 until list.adapter.count).first { (list.adapter.getItem(it) as BackupActivity.Backup).title == zip.name }

        run { val tmp = File.createTempFile("xxx", ".db"); com.ixvaza.firehousescheduler.common.FileCompressor.extractFileFromZip(zip.path, "current_db.sqlite", tmp.path)
            val c = android.database.sqlite.SQLiteDatabase.openDatabase(tmp.path, null, 0).rawQuery("select count(*) from events", null); c.moveToFirst(); println("DEBUG zip events " + c.getInt(0))
            println("DEBUG files " + File(com.ixvaza.firehousescheduler.common.Util.databasePath.parent).list()!!.toList()) }
        // Restored from the recent backups list, then from a file picked on the device.
        for (row in listOf(listed, 0)) {
            EntityQueryBuilder(EventEntity::class).all().single().delete()
            assertEquals(listOf<String>(), eventTitles())
            list.performItemClick(null, row, row.toLong())
            if (row == 0) {
                val filePicker = shadowOf(screen).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, filePicker.action)
                shadowOf(screen).receiveResult(filePicker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
            }
            assertEquals("Confirm", alertTitle())
            press()
            waitFor("restored") { alertTitle() == "Backup Restored" }
            press()
            assertEquals(listOf("Drill"), eventTitles())
        }
    }

    @Test
    fun tipsPageOpensInTheWebView() {
        val menu = openMenu()
        menu.pref<Preference>("tips").performClick()
        val page = next(menu, WebViewActivity::class.java)
        assertEquals("Tips", page.title)
        assertEquals(menu.getString(R.string.tips_url), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
