/*
 * Drives the settings menu under Robolectric, reached from CalendarActivity's menu button, and the
 * screens it opens. These cover display switches and lists, the time zone picker, backups and
 * restores, the zip helper, the legacy data import with its shift pattern tables, and the tips
 * page. setUp saves one calendar, selects it in UserPreferences and attaches the default event
 * types to it. tearDown stops the background service, restores the default time zone and clears
 * the database. next launches the activity the previous screen started, and waitFor pumps the main
 * looper until work done off it has posted its result.
 */
package com.ixvaza.firehousescheduler.settings

import MelriNix.data.Database
import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.google.common.eventbus.Subscribe
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BackupActivity
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.activities.MigrateLegacyDataActivity
import com.ixvaza.firehousescheduler.activities.SplashActivity
import com.ixvaza.firehousescheduler.activities.TimezoneActivity
import com.ixvaza.firehousescheduler.activities.WebViewActivity
import com.ixvaza.firehousescheduler.common.FileCompressor
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.ConfigEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.repositories.ConfigRepository
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import java.io.File
import java.nio.file.Files
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The settings menu (CalendarActivity menu button → MenuActivity) and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var calendar: CalendarEntity
    /**
     * Read when JUnit builds the instance for a test, so it holds the zone in force before that
     * test; the time zone test changes the default and tearDown puts this one back.
     */
    private val zone = DateTimeZone.getDefault()

    @Before
    fun setUp() {
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        // The CalendarUpdated events checked below must carry this selected calendar.
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        // event() later picks the first of these types.
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() {
        // Stopped before the database is cleared.
        BackgroundService.stop()
        DateTimeZone.setDefault(zone)
        DatabaseRepository.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A 20 second deadline; once it passes, the assertion fails with the given description.
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            // Idling runs what background work has posted to the main looper; the short sleep
            // gives that work time to progress.
            idle(); Thread.sleep(20)
        }
        // One more idle runs anything posted along with the change that met the condition.
        idle()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Robolectric removes the intent it returns, so each call sees the next started activity;
        // the class name check fails if another screen was started.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // The new activity is built from the same intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Opens the settings menu from the calendar's menu button. */
    private fun openMenu(): MenuActivity {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        // The click makes CalendarActivity start MenuActivity, which next then picks up.
        shadowOf(home).clickMenuItem(R.id.menuButton)
        return next(home, MenuActivity::class.java)
    }

    /**
     * The preference screen is the fragment in fragmentContainer.
     */
    private val MenuActivity.prefs get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat
    /**
     * Fails with a null pointer exception when no preference has that key; the backups check reads
     * findPreference directly because it expects none.
     */
    private fun <T : Preference> MenuActivity.pref(key: String): T = prefs.findPreference<T>(key)!!

    @Test
    fun displaySettingsAreStoredSummarisedAndRedrawTheCalendar() {
        val menu = openMenu()
        val posted = mutableListOf<CalendarUpdated>()
        // Guava's EventBus delivers to methods annotated with @Subscribe, so this object collects
        // every CalendarUpdated posted while it is registered.
        val listener = object { @Subscribe fun on(event: CalendarUpdated) { posted += event } }
        EventBusService.sharedInstance.eventBus.register(listener)
        listOf("use_24_hour_time", "zoom_calendar_view", "dark_calendar_theme", "show_neighboring_months")
            .forEach { menu.pref<SwitchPreference>(it).performClick() }
        assertTrue(UserPreferences.shouldUse24HourFormat && UserPreferences.shouldZoomCalendarView && UserPreferences.shouldUseDarkCalendarTheme)
        assertTrue(UserPreferences.shouldHideNeighboringMonths) // the switch shows the months, it was on
        for ((key, value) in listOf("start_day_of_week" to "1", "date_format" to "dmy")) {
            val list = menu.pref<ListPreference>(key)
            // Setting value directly does not call the change listener. So callChangeListener runs
            // first, and the value is stored only if the listener accepts it, as a user's choice
            // would be.
            if (list.callChangeListener(value)) list.value = value
        }
        // Unregistered before the assertions, so later posts are not counted.
        EventBusService.sharedInstance.eventBus.unregister(listener)
        assertEquals(1, UserPreferences.startDayOfWeek)
        assertEquals("dmy", UserPreferences.dateFormat)
        assertEquals("Monday", menu.pref<ListPreference>("start_day_of_week").summary)
        assertEquals("DD/MM/YYYY", menu.pref<ListPreference>("date_format").summary)
        // Four switch clicks and two list changes give six events, each for the calendar selected
        // in setUp.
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
        // Filtering may finish after setQuery returns, so the looper is pumped until items is
        // shorter than the full timezones list.
        waitFor("filtered") { picker.items.size < picker.timezones.size }
        val list = picker.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("Asia/Tokyo"), picker.items)
        // performItemClick needs the row view, obtained from the adapter for position 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        assertTrue(picker.isFinishing)
        assertEquals("Asia/Tokyo", UserPreferences.defaultTimeZone)
        // Picking a zone also changes Joda-Time's default zone, which tearDown restores.
        assertEquals("Asia/Tokyo", DateTimeZone.getDefault().id)
        // Built directly rather than through next, so the summary is read from a freshly created
        // menu.
        Robolectric.buildActivity(MenuActivity::class.java).setup().get().let {
            idle(); assertEquals("Asia/Tokyo", it.pref<Preference>("timezone").summary)
        }
    }

    /**
     * Null when no alert dialog has been shown.
     */
    private fun alertTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    /**
     * Clicks a button of the latest alert, the positive one by default, then runs what the click
     * posted.
     */
    private fun press(button: Int = DialogInterface.BUTTON_POSITIVE) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }

    private fun event(title: String) = EventEntity().apply {
        // The event runs from 08:00 to 10:00 today in the default time zone.
        this.title = title; startDate = DateTime().withTimeAtStartOfDay().plusHours(8); endDate = startDate!!.plusHours(2)
        // Inside apply, calendar names the event's own relationship, so the test's calendar field
        // needs the this@SettingsJobsTest qualifier.
        calendar.attach(this@SettingsJobsTest.calendar); eventType.attach(this@SettingsJobsTest.calendar.eventTypes.select().first()); save()
    }

    private fun eventTitles() = EntityQueryBuilder(EventEntity::class).all().map { it.title }

    @Test
    fun backupToAPickedFolderIsListedAndRestoresAnEventDeletedAfterIt() {
        // The backup lands in external storage, so the write permission is granted to the test
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs() // the folder the user picks
        event("Drill")
        val menu = openMenu()
        menu.pref<Preference>("backups").performClick()
        val screen = next(menu, BackupActivity::class.java)
        screen.findViewById<View>(R.id.createBackupButton).performClick()
        // Creating a backup first asks for a folder through the document tree picker; the result
        // below points it at primary:Download.
        val folderPicker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.action)
        shadowOf(screen).receiveResult(folderPicker, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")))
        // waitFor pumps the looper until the completion dialog appears.
        waitFor("backup created") { alertTitle() == "Backup Created" }
        press()
        // The calendar screen also made its automatic backup in Downloads.
        val zip = File(UserPreferences.recentBackups.single { "Spark_Backup_" in it })
        // The picked tree URI must lead to the Download folder on external storage.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download"), zip.parentFile)
        val list = screen.findViewById<ListView>(R.id.listView)
        // Row 0 is skipped; the search starts at 1 and fails if no listed backup has the zip's
        // file name.
        val listed = (1 until list.adapter.count).first { (list.adapter.getItem(it) as BackupActivity.Backup).title == zip.name }

        // Restored from the recent backups list, then from a file picked on the device.
        for (row in listOf(listed, 0)) {
            // single() also checks that the previous restore left exactly one event, not a
            // duplicate.
            EntityQueryBuilder(EventEntity::class).all().single().delete()
            assertEquals(listOf<String>(), eventTitles())
            list.performItemClick(null, row, row.toLong())
            if (row == 0) {
                val filePicker = shadowOf(screen).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, filePicker.action)
                // The picked file is the same zip, given as a file URI.
                shadowOf(screen).receiveResult(filePicker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
            }
            // Each restore first asks for confirmation; pressing its positive button starts it.
            assertEquals("Confirm", alertTitle())
            press()
            waitFor("restored") { alertTitle() == "Backup Restored" }
            press()
            assertEquals(listOf("Drill"), eventTitles())
        }
        // Once signed in, Cloud Connect keeps the data and the menu no longer offers backups.
        UserPreferences.hasAuthenticated = true
        assertNull(Robolectric.buildActivity(MenuActivity::class.java).setup().get().prefs.findPreference<Preference>("backups"))
    }

    @Test
    fun fileCompressorZipsFilesUnderTheirEntryNamesAndExtractsOneByName() {
        // A fresh temporary directory holds the sources, the zip and the target.
        val dir = Files.createTempDirectory("zip").toFile()
        val zip = File(dir, "backup.zip").path
        // Keys are source paths and values are the names stored in the zip, so entry names need
        // not match the source file names.
        FileCompressor.createZip(zip, hashMapOf(File(dir, "a.db").apply { writeText("database") }.path to "current_db.sqlite",
            File(dir, "b.xml").apply { writeText("prefs") }.path to "prefs/b.xml"))
        // Its old text is longer than either entry, so any leftover bytes would show in the
        // comparison.
        val target = File(dir, "restored").apply { writeText("older and longer contents") }
        for ((entry, contents) in listOf("prefs/b.xml" to "prefs", "current_db.sqlite" to "database")) {
            FileCompressor.extractFileFromZip(zip, entry, target.path)
            assertEquals(contents, target.readText()) // replaced, not appended to
        }
        // Entries are looked up by their full stored name, so the bare b.xml is not found and the
        // call throws with this message.
        assertEquals("Input file not found", assertThrows(Exception::class.java) { FileCompressor.extractFileFromZip(zip, "b.xml", target.path) }.message)
    }

    /** A legacy FireDatabase with two schedules, each with one event of one of its types. */
    private fun legacyDatabase() = Database.open(RuntimeEnvironment.getApplication()).apply {
        // Writes straight into the legacy Events table. The type column takes the uuid of the
        // schedule's event type with the given name, and first throws if the schedule has none by
        // that name.
        fun insertEvent(schedule: Long, type: String, name: String, start: String, end: String, flags: Int, minutes: Int) =
            writableDatabase.insert("Events", null, ContentValues().apply {
                put("calendar", schedule); put("type", getEventTypes(schedule).first { it.name == type }.uuid); put("name", name)
                put("startdate", start); put("enddate", end); put("notification", start); put("flags", flags)
                put("extraHours", minutes); put("description", "")
            })
        // createSchedule returns the new schedule's id as a Long, which insertEvent stores in the
        // calendar column.
        val engine = createSchedule("Engine 7", 0, "2024-01-01", 1, Color.RED, Color.BLUE, Color.GREEN, Color.BLACK) // 24/48, B shift
        val ladder = createSchedule("Ladder 3", 3, "2024-02-01", 0, Color.RED, Color.BLUE, Color.GREEN, Color.BLACK) // 24/24, A shift
        insertEvent(engine, "Overtime", "Holdover", "2024-03-05 08:00:00", "2024-03-05 10:00:00", 0, 120)
        insertEvent(ladder, "Vacation", "Beach", "2024-04-01 00:00:00", "2024-04-01 23:59:00", 0x800, 0)
        // Closed so the app can open the file itself.
        close()
    }

    @Test
    fun legacyDataImportIsSkippedFromTheWizardThenImportedFromTheMenu() {
        // Must exist before the splash screen starts, since the wizard counts its calendars and
        // events.
        legacyDatabase()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val wizard = next(splash, MigrateLegacyDataActivity::class.java)
        // Two schedules with one event each give the counts in this text.
        assertTrue(wizard.findViewById<TextView>(R.id.statusTextView).text.startsWith("You have 2 old calendars containing 2 events"))
        wizard.findViewById<View>(R.id.skipButton).performClick()
        // The first press confirms skipping. The Reminder dialog then appears, and the second
        // press dismisses it and finishes the wizard.
        press()
        assertEquals("Reminder", alertTitle())
        press()
        assertTrue(wizard.isFinishing)
        assertTrue(ConfigRepository().getBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_SKIPPED_LEGACY_IMPORT, false))
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash may start no activity, hence the safe calls; any screen other than the wizard
        // passes.
        assertTrue(shadowOf(again).nextStartedActivity?.component?.className != MigrateLegacyDataActivity::class.java.name)

        val menu = openMenu()
        menu.pref<Preference>("import_old_data").performClick()
        val screen = next(menu, MigrateLegacyDataActivity::class.java)
        // This time the import is started from the menu, not from the splash wizard.
        screen.findViewById<View>(R.id.importButton).performClick()
        // The import reports through a Success dialog, which waitFor awaits.
        waitFor("imported") { alertTitle() == "Success" }
        press()
        assertTrue(screen.isFinishing)
        assertTrue(ConfigRepository().getBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_IMPORTED_LEGACY_DATA, false))
        val imported = EntityQueryBuilder(CalendarEntity::class).all().associateBy { it.title }
        // Station 1 comes from setUp; the other two are the imported legacy schedules.
        assertEquals(setOf("Station 1", "Engine 7", "Ladder 3"), imported.keys)
        // Formats the first schedule as its start date plus a list with one string per work day,
        // each day's shift type names joined with no separator. Three one-shift days give, for
        // example, "[B, C, A]".
        fun workDays(title: String) = imported[title]!!.orderedShiftSchedules.first()!!.let { schedule ->
            DateTime(schedule.startDate).toLocalDate().toString() + " " + schedule.orderedWorkDays.all().map { day -> day.orderedShifts.all().joinToString("") { it.shiftType.get()!!.name!! } }
        }
        assertEquals("2024-01-01 [B, C, A]", workDays("Engine 7"))
        assertEquals("2024-02-01 [A, B]", workDays("Ladder 3"))
        // One string per event: title, type name, hours and allDay.
        fun events(title: String) = imported[title]!!.events.select().all().map { "${it.title} ${it.eventType.get()!!.name} ${it.hours} ${it.allDay}" }
        assertEquals(listOf("Holdover Overtime 2.0 false"), events("Engine 7"))
        assertEquals(listOf("Beach Vacation 0.0 true"), events("Ladder 3"))
        // createSchedule got RED, BLUE, GREEN, BLACK in that order, and the imported shift type B
        // must carry BLUE's hex string.
        assertEquals(Util.hexStringFromColor(Color.BLUE), imported["Engine 7"]!!.shiftTypes.select().where("name", "B").first()!!.hexColor)
    }

    @Test
    fun legacyPatternTablesRotateEveryShiftFromTheFirst() {
        // The three tables run in parallel, with one entry per legacy calendar type.
        assertEquals(Database.CALENDAR_TYPE_NAMES.size, Database.CALENDAR_TYPE_PATTERNS.size)
        assertEquals(Database.CALENDAR_TYPE_NAMES.size, Database.CALENDAR_START_OFFSETS.size)
        for ((type, pattern) in Database.CALENDAR_TYPE_PATTERNS.withIndex()) {
            val offsets = Database.CALENDAR_START_OFFSETS[type]
            // The distinct letters a pattern uses must be the first ones of CALENDAR_SHIFT_NAMES,
            // with one start offset for each.
            val letters = pattern.distinct().sorted()
            assertEquals(Database.CALENDAR_SHIFT_NAMES.take(letters.size).map { it.toString() }, letters)
            assertEquals(letters.size, offsets.size)
            // Shift k works the days shift A works, offset[k] days later.
            for ((k, offset) in offsets.withIndex()) for (day in pattern.indices)
                // Checked both ways: a day is A's exactly when the day offset[k] later, wrapping
                // with the modulo, is shift k's. With a pattern A, B and offsets 0 and 1, day 0 is
                // A's and day (0 + 1) % 2 = 1 is B's. The type name serves as the failure message.
                assertEquals(Database.CALENDAR_TYPE_NAMES[type], pattern[day] == "A", pattern[(day + offset) % pattern.size] == letters[k])
        }
    }

    @Test
    fun tipsPageOpensInTheWebView() {
        val menu = openMenu()
        menu.pref<Preference>("tips").performClick()
        val page = next(menu, WebViewActivity::class.java)
        // The page title is checked, and the URL loaded by the WebView must be the tips_url string
        // resource.
        assertEquals("Tips", page.title)
        assertEquals(menu.getString(R.string.tips_url), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
