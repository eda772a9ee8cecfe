/*
 * Robolectric smoke test run once for each activity declared in the manifest. intentFor seeds one
 * calendar, the default event types and a 24-hour event, then builds the extras that screen's
 * starters pass. open starts the screen over a MenuActivity and idles the main looper. The test
 * reads the screen's gates from an uncreated instance and expects a gated screen to finish with
 * its alert, then open once the gate is satisfied. Other screens must show an app layout, and
 * MenuActivity also has its preference list and intent targets checked.
 */
package com.ixvaza.firehousescheduler

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.ixvaza.firehousescheduler.activities.BaseActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.KeyValueStore
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.local.LocalBillingAdapter
import com.lorribex.fluid.DatabaseRepository
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/** Opens every activity of the manifest with the extras its starters give it. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ScreensTest(private val className: String) {
    /**
     * Simple class name, used to pick per-screen cases and as the assertion message.
     */
    private val activityName = className.substringAfterLast('.')

    companion object {
        // Scans the manifest text, resolved against the working directory, for activity tags whose
        // first attribute is android:name. Each captured name, later passed to Class.forName,
        // becomes one parameter and the test's display name.
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun activities() = Regex("<activity android:name=\"([\\w.]+)\"")
            .findAll(File("src/main/AndroidManifest.xml").readText()).map { arrayOf<Any>(it.groupValues[1]) }.toList()
    }

    /**
     * The app registers its database again for each test, so the registry is cleared after every
     * screen.
     */
    @After
    fun tearDown() = DatabaseRepository.clear()

    /**
     * Builds the intent for cls and, as a side effect, saves the calendar, its default types and
     * one event in the database.
     */
    private fun intentFor(cls: Class<*>): Intent {
        // A calendar with the default event types, as a new calendar gets them, and an event of the type whose
        // statistics screen is opened (the statistics list starts a screen by the type's accrual variant).
        val calendar = CalendarEntity().apply { title = "A Shift"; save() }
        val types = CalendarService.getDefaultEventTypes().onEach { it.calendar.attach(calendar); it.save() }
        // Screens started from the statistics list need a type of their variant:
        // StatByEventActivity gets the Event type, and any class not listed gets the Totals type.
        val variant = mapOf("StatPeriodicallyActivity" to EventTypeEntity.AccrualVariant.Periodically, "StatByEventActivity" to EventTypeEntity.AccrualVariant.Event,
            "StatByContactActivity" to EventTypeEntity.AccrualVariant.Contact)[cls.simpleName] ?: EventTypeEntity.AccrualVariant.Totals
        // Relies on the default types containing each variant named above.
        val type = types.first { it.accrualVariant == variant }
        val start = DateTime().withTimeAtStartOfDay().plusHours(8)
        val event = EventEntity().apply {
            title = "Off"; startDate = start; endDate = start.plusHours(24)
            this.calendar.attach(calendar); eventType.attach(type); save()
        }
        // Hours are summed over a year from the event start; the first year's totals go into
        // KeyValueStore for StatTotalsMonthActivity's yearTotalsGUID.
        val year = CalendarService.sharedInstance.calculateHours(listOf(SchedulerEventObject(event, SchedulerCalendarObject(calendar))), type, start.plusYears(1)).years.first()
        val extras: Map<String, Any?> = when (cls.simpleName) {
            "CalendarActivity" -> mapOf("viewDateMillis" to start.millis)
            "EventDetailsActivity" -> mapOf("eventId" to event.id!!, "occurrenceStartDateMillis" to start.millis, "occurrenceEndDateMillis" to start.plusHours(24).millis)
            "EventEditActivity" -> mapOf("defaultStartDate" to start)
            "LoginActivity" -> mapOf("showBackButton" to false)
            "MigrateLegacyDataActivity" -> mapOf("hideBackButton" to true)
            "MonthPickerActivity" -> mapOf("initialDate" to DateUtils.formatDate(start.withDayOfMonth(1)))
            "SchedulerEventListActivity" -> mapOf("startDateMillis" to DateUtils.epoch().millis, "endDateMillis" to start.plusYears(1).millis, "eventTypeId" to type.id!!)
            "StatByContactActivity", "StatByEventActivity", "StatPeriodicallyActivity", "StatTotalsActivity" -> mapOf("eventTypeId" to type.id!!)
            "StatTotalsMonthActivity" -> mapOf("eventTypeId" to type.id!!, "yearTotalsGUID" to KeyValueStore.sharedInstance.put(year))
            "SubmitShiftScheduleActivity" -> mapOf("shiftPattern" to "ABC", "startDate" to DateUtils.toRFC3339String(start), "shiftTypeData" to "[]")
            "WebViewActivity" -> mapOf("title" to "Tips", "url" to "http://127.0.0.1:8787/pages/tips")
            "CalendarWidgetConfigureActivity", "EventListWidgetConfigureActivity" -> mapOf(AppWidgetManager.EXTRA_APPWIDGET_ID to 7)
            else -> mapOf()
        }
        return Intent(app(), cls).apply {
            // putExtra is overloaded, so each value is dispatched on its runtime type. Anything
            // else, such as the DateTime for EventEditActivity, must be Serializable.
            extras.forEach { (k, v) -> when (v) { is Long -> putExtra(k, v); is Int -> putExtra(k, v); is Boolean -> putExtra(k, v)
                is String -> putExtra(k, v); else -> putExtra(k, v as java.io.Serializable) } }
        }
    }

    /** Starts the screen over an open menu screen, as in the app, so a gate's alert has a screen to show on. */
    private fun open(intent: Intent): Activity {
        // Each open builds a fresh MenuActivity first, so a retry in the same test also has a
        // screen beneath it.
        Robolectric.buildActivity(MenuActivity::class.java).setup()
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // As on a device, a screen that finishes in onCreate is not started.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        // Runs messages posted to the main looper, so alerts and finish calls have happened before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    private fun assertShowsLayout(screen: Activity) {
        assertFalse(activityName, screen.isFinishing)
        // The content holds the screen's own layout: a view with an id from the app's resources.
        fun ids(v: View): Sequence<Int> = sequenceOf(v.id) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { ids(g.getChildAt(it)) } } ?: emptySequence())
        // App resources carry package id 0x7f in the top byte. A view without an id has -1, whose
        // top byte is 0xff, and the content frame's own id is a platform one, so only the screen's
        // layout can pass.
        assertTrue(activityName, ids(screen.findViewById(android.R.id.content)!!).any { it ushr 24 == 0x7f })
    }

    @Test
    fun opensOrFinishesThroughItsOwnGate() {
        // Background tasks run inline, so a screen's work is done (and the database open) within the test.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The 30-day trial is over (LocalBillingAdapter counts from the installation date).
        UserPreferences.installationDate = DateTime().minusDays(31)
        // Initialized after installationDate is set, as is done again for the retry below, so the
        // adapter reads the expired date.
        BillingManager.INSTANCE.initialize(LocalBillingAdapter())
        val cls = Class.forName(className) as Class<Activity>
        if (activityName == "SplashActivity") {
            // A first start: no account and no calendar, so the splash screen hands over to the login screen.
            val splash = open(Intent(app(), cls))
            // The splash screen must finish and have started LoginActivity, compared by simple
            // name.
            assertTrue(splash.isFinishing)
            assertEquals("LoginActivity", shadowOf(splash).nextStartedActivity.component!!.className.substringAfterLast('.'))
            return
        }
        val intent = intentFor(cls)
        // Only instantiated, never created, to ask which gates the screen declares; a screen not
        // extending BaseActivity gets null and no gates.
        val gates = Robolectric.buildActivity(cls, intent).get() as? BaseActivity
        // The calendar is active, as for the screens its month view starts, except where a screen gates on it.
        val activeCalendarId = CalendarService.sharedInstance.getSchedulerCalendars().first().calendarEntity.id!!
        if (gates?.requiresActiveSchedulerCalendar() != true) UserPreferences.selectedSchedulerCalendarId = activeCalendarId
        // The subscription gate is checked first, so a screen requiring both expects the
        // subscription alert.
        val gateTitle = when {
            gates?.requiresActiveSubscription() == true -> "Subscription Expired"
            gates?.requiresActiveSchedulerCalendar() == true -> "Error"
            else -> null
        }
        val screen = open(intent)
        when (activityName) {
            "MigrateLegacyDataActivity" -> assertTrue(screen.isFinishing) // no legacy database to import
            "CalendarWidgetConfigureActivity", "EventListWidgetConfigureActivity" -> {
                // Both widget configuration screens open a chooser that lists the single seeded
                // calendar by title.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                assertEquals("Select Your Calendar", shadowOf(dialog).title)
                assertEquals(listOf("A Shift"), shadowOf(dialog).items.map { it.toString() })
            }
            else -> if (gateTitle != null) {
                // A gated screen finishes during onCreate, so open never started it, and its alert
                // is the latest one.
                assertTrue(screen.isFinishing)
                assertEquals(gateTitle, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
                // With a running trial and an active calendar the same screen opens.
                UserPreferences.installationDate = DateTime()
                BillingManager.INSTANCE.initialize(LocalBillingAdapter())
                // Satisfies the calendar gate too, since a screen may declare either gate.
                UserPreferences.selectedSchedulerCalendarId = activeCalendarId
                assertShowsLayout(open(intent))
            } else assertShowsLayout(screen)
        }
        if (screen is MenuActivity) {
            // MenuActivity holds its settings as a PreferenceFragmentCompat in fragmentContainer.
            val fragment = (screen as MenuActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat
            val keys = listOf("misc_section", "need_help", "application_settings_section", "backups", "account_section", "delete_account",
                "timezone", "use_24_hour_time", "zoom_calendar_view", "dark_calendar_theme", "show_neighboring_months",
                "start_day_of_week", "date_format", "footer_version_text")
            // Each key is its own failure message, naming the missing preference.
            keys.forEach { assertNotNull(it, fragment.findPreference<Preference>(it)) }
            // import_old_data is listed only when a legacy database exists.
            assertEquals(null, fragment.findPreference<Preference>("import_old_data"))
            // Walks groups depth-first, keeping only leaf preferences that carry an intent, so the
            // list follows screen order.
            fun intents(group: PreferenceGroup): List<Intent> = (0 until group.preferenceCount).map { group.getPreference(it) }
                .flatMap { if (it is PreferenceGroup) intents(it) else listOfNotNull(it.intent) }
            val intents = intents(fragment.preferenceScreen)
            val targets = intents.map {
                // Resolved through the package manager to the activity each intent starts; an
                // intent that nothing handles fails on the !!.
                screen.packageManager.resolveActivity(it, 0)!!.activityInfo.name.substringAfterLast('.')
            }
            assertEquals(listOf("EventTypeListActivity", "CalendarSyncActivity", "CalendarTransferActivity", "SendTradeRequestActivity",
                "TimezoneActivity", "BackupActivity", "CloudConnectActivity", "DepartmentActivity", "SendReferralActivity", "WebViewActivity", "WebViewActivity"), targets)
            // The two WebViewActivity entries are the last intents, in order: the tutorials URL,
            // then the tips URL.
            assertEquals(listOf(R.string.tutorials_url, R.string.tips_url).map { screen.getString(it) }, intents.takeLast(2).map { it.getStringExtra("url") })
        }
    }
}
