/*
 * Robolectric tests drive the local-notification pipeline end to end. They save events,
 * certifications or billing state and call CalendarService's rebuild. Then they check the
 * LocalNotificationEntity rows it writes, the RTC_WAKEUP alarm armed for the earliest row, and
 * what the receiver posts when that alarm fires or the device boots. Posted notifications are
 * checked for their title and for the activity stack their content intent opens, and consumed rows
 * are checked to be deleted. One test resumes CalendarActivity and waits for the automatic backup
 * zip. The rebuild runs on the AsyncTask pool, so settle() must follow it before rows or alarms
 * are read.
 */
package com.ixvaza.firehousescheduler.widgets

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import com.ixvaza.firehousescheduler.activities.BillingActivity
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.local.LocalBillingAdapter
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly
import com.google.gson.JsonParser
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import java.util.zip.ZipFile

/** Local notifications (alarm, receiver, boot) and the automatic backup, with the rules for which reminders exist. */
@RunWith(RobolectricTestRunner::class)
class LocalNotificationsTest {
    /**
     * Getters, so each use reads the current application and its shadowed system services.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * The saved calendar and the Court Day type that every helper event attaches to; the type name
     * prefixes posted titles, as in "Court Day: Drill".
     */
    private lateinit var calendar: CalendarEntity
    private lateinit var type: EventTypeEntity

    @Before
    fun setUp() {
        settle() // the rebuild the Application started
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        type = CalendarService.getDefaultEventTypes().first { it.name == "Court Day" }.apply { this.calendar.attach(this@LocalNotificationsTest.calendar); save() }
    }

    @After
    fun tearDown() {
        // Unregisters the application from the shared event bus and clears the database, so
        // neither subscriptions nor rows carry into the next test.
        EventBusService.sharedInstance.eventBus.unregister(app)
        DatabaseRepository.clear()
    }

    /** Runs the main looper until the background tasks (AsyncTask pool) are done. */
    private fun settle() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        // Idling runs main-looper callbacks, which may queue more pool work, and the sleep gives
        // pool threads time to run. The loop ends only when no thread is active and nothing is
        // queued.
        do {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        } while (pool.activeCount > 0 || pool.queue.isNotEmpty())
        // A last idle delivers whatever the final tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * alert and alert2 are seconds before the start: 15 * 60.0 arms the alarm 15 minutes ahead,
     * 3600.0 one hour ahead and 86400.0 one day ahead. A rule, if given, is stored as its JSON.
     */
    private fun event(title: String, start: DateTime, alert: Double?, alert2: Double? = null, rule: SchedulerEventRecurrenceRule? = null) =
        EventEntity().apply {
            this.title = title; startDate = start; endDate = start.plusHours(1); this.alert = alert; this.alert2 = alert2
            recurrenceObject = rule?.toJson(); calendar.attach(this@LocalNotificationsTest.calendar); eventType.attach(type); save()
        }

    /**
     * Starts the background rebuild, waits for it and returns every notification row in trigger
     * order, which the checks below compare by position.
     */
    private fun rebuild(): List<LocalNotificationEntity> {
        CalendarService.sharedInstance.triggerLocalNotificationsUpdate()
        settle()
        return EntityQueryBuilder(LocalNotificationEntity::class).orderBy("triggerDate").all()
    }

    /**
     * Reads one key of the row's JSON data as a string; a missing key gives false.
     */
    private fun LocalNotificationEntity.has(key: String, value: String) = JsonParser.parseString(data).asJsonObject[key]?.asString == value

    /**
     * Class names of the intents behind the content PendingIntent, parent first, which is the
     * activity stack the notification opens.
     */
    private fun stackOf(notification: android.app.Notification) =
        shadowOf(notification.contentIntent).savedIntents.map { it.component!!.className }

    @Test
    fun eventAlertArmsAlarmThenReceiverPostsIt() {
        // The extra 3 seconds keep the 15-minute alert just in the future, so the rebuild does not
        // treat it as already passed.
        val start = DateTime().plusMinutes(15).plusSeconds(3)
        val drill = event("Drill", start, 15 * 60.0)
        rebuild()

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(start.minusMinutes(15).millis, alarm.triggerAtTime)

        // Waits in real time until 100 ms past the trigger before firing, so the alert is due when
        // the receiver runs.
        Thread.sleep(alarm.triggerAtTime - System.currentTimeMillis() + 100)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.allNotifications.single()
        assertEquals("Court Day: Drill", shadowOf(posted).contentTitle)
        assertEquals(listOf(CalendarActivity::class.java.name, EventDetailsActivity::class.java.name), stackOf(posted))
        // The second saved intent, the details screen, carries the event's id.
        assertEquals(drill.id, shadowOf(posted.contentIntent).savedIntents[1].getLongExtra("eventId", 0))
        // Once the notification is posted, the event's row is removed.
        assertTrue(EntityQueryBuilder(LocalNotificationEntity::class).all().none { it.has("eventId", "${drill.id}") })
    }

    @Test
    fun bootPostsDueNotificationsAndArmsTheNext() {
        // Rows written by hand carry only a notificationType in their data.
        fun row(trigger: DateTime, kind: String) = LocalNotificationEntity().apply {
            triggerDate = trigger; title = "Reminder $kind"; message = "m"; data = "{\"notificationType\":\"$kind\"}"; save()
        }
        // One row an hour overdue and one two days ahead.
        val due = row(DateTime().minusHours(1), LocalNotificationEntity.NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION)
        val next = row(DateTime().plusDays(2), LocalNotificationEntity.NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION)

        // Boot posts the overdue row, deletes it, keeps the future one and arms the alarm at its
        // trigger time. A subscription reminder opens BillingActivity over CalendarActivity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        val posted = notifications.allNotifications.single()
        assertEquals(listOf(CalendarActivity::class.java.name, BillingActivity::class.java.name), stackOf(posted))
        val left = EntityQueryBuilder(LocalNotificationEntity::class).all().map { it.id }
        assertTrue(next.id in left && due.id !in left)
        assertEquals(next.triggerDate!!.millis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun eachPendingReminderOpensItsOwnEvent() {
        // Neither event has an alert, so the rebuild writes no rows for them. settle lets
        // background work from the saves finish before two overdue reminders are written by hand.
        val drill = event("Hazmat drill", DateTime().plusDays(1), null)
        val radio = event("Radio check", DateTime().plusDays(2), null)
        settle()
        for (e in listOf(drill, radio)) LocalNotificationEntity().apply {
            triggerDate = DateTime().minusMinutes(5); title = e.title; message = "m"
            data = "{\"notificationType\":\"${LocalNotificationEntity.NOTIFICATION_TYPE_EVENT_REMINDER}\",\"eventId\":\"${e.id}\"}"; save()
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        // Maps each posted title to the eventId on its details intent; each must point at its own
        // event rather than one shared id.
        val opened = notifications.allNotifications.associate { shadowOf(it).contentTitle.toString() to shadowOf(it.contentIntent).savedIntents[1].getLongExtra("eventId", 0) }
        assertEquals(mapOf("Hazmat drill" to drill.id, "Radio check" to radio.id), opened)
    }

    @Test
    fun automaticBackupOnCalendarResume() {
        // A last backup two days ago, mounted storage and a selected calendar make a backup due
        // when the activity resumes.
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        UserPreferences.lastAutomaticBackupDate = DateTime().minusDays(2)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // setup() runs the activity through create, start and resume.
        Robolectric.buildActivity(CalendarActivity::class.java).setup()

        // The backup runs off the main thread, so the test polls for up to 10 seconds until its
        // path is recorded.
        val deadline = System.currentTimeMillis() + 10000
        while (UserPreferences.recentBackups.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val backup = File(UserPreferences.recentBackups.single())
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), backup.parentFile)
        assertTrue(backup.name.startsWith("Spark_Automatic_Backup."))
        // The zip holds one entry, the database file.
        assertEquals(listOf("current_db.sqlite"), ZipFile(backup).use { zip -> zip.entries().toList().map { it.name } })
        // The backup date moves to now, and a toast reports the file path.
        assertTrue(UserPreferences.lastAutomaticBackupDate!!.isAfter(DateTime().minusMinutes(1)))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(backup.path))
    }

    @Test
    fun eventAlertRules() {
        // Three days ahead at 09:00, well inside the window and with both alerts still in the
        // future.
        val soon = DateTime().plusDays(3).withTimeAtStartOfDay().plusHours(9)
        // Alerts of one hour and one day give two rows, with the one-day row first in trigger
        // order.
        val both = event("Both", soon, 3600.0, 86400.0)
        event("Passed", DateTime().plusMinutes(10), 3600.0) // its alert time has gone
        event("Far", DateTime().plusDays(200), 3600.0) // beyond the 180-day window
        event("None", soon, null)
        // Weekly with interval 1 until two weeks and two hours after the first start, so three
        // occurrences fall before the end; an alert of 0 fires at each start.
        val weekly = event("Weekly", soon, 0.0, rule = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, soon.plusWeeks(2).plusHours(2), "Every Week"))

        val rows = rebuild().filter { it.has("notificationType", LocalNotificationEntity.NOTIFICATION_TYPE_EVENT_REMINDER) }
        val byEvent = rows.groupBy { r -> listOf(both, weekly).first { r.has("eventId", "${it.id}") }.title }
        assertEquals(listOf(soon.minusDays(1), soon.minusHours(1)), byEvent["Both"]!!.map { it.triggerDate })
        // Each occurrence of a recurring event gets its own alert, which names the occurrence.
        val weeks = listOf(soon, soon.plusWeeks(1), soon.plusWeeks(2))
        assertEquals(weeks, byEvent["Weekly"]!!.map { it.triggerDate })
        assertEquals(weeks.map { true }, byEvent["Weekly"]!!.zip(weeks).map { (r, w) -> r.has("occurrenceStartDateMillis", "${w.millis}") })
        // Two rows come from Both and three from Weekly; Passed, Far and None add none.
        assertEquals(5, rows.size)
        // The alarm is armed for the earliest.
        assertEquals(soon.minusDays(1).millis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun certificationReminderRules() {
        // Expiry two years ahead at 17:00, so reminders fall at 08:00 on the dates one year, six
        // months, three months and one month before it.
        val expiry = DateTime().plusYears(2).withTimeAtStartOfDay().plusHours(17)
        CertificationEntity().apply { name = "EMT"; expirationDate = expiry; save() }
        CertificationEntity().apply { name = "CPR"; expirationDate = DateTime().plusMonths(2); save() }
        CertificationEntity().apply { name = "Hazmat"; save() }

        val rows = rebuild().filter { it.has("notificationType", LocalNotificationEntity.NOTIFICATION_TYPE_CERTIFICATION_EXPIRATION) }
        val at8 = expiry.withHourOfDay(8)
        assertEquals(listOf(at8.minusYears(1), at8.minusMonths(6), at8.minusMonths(3), at8.minusMonths(1)),
            rows.filter { it.message!!.startsWith("EMT") }.map { it.triggerDate })
        // Only the reminders still ahead are kept: 1 month before for an expiry 2 months away; none without a date.
        assertEquals(listOf("CPR: Certification expires in 1 month"), rows.filter { !it.message!!.startsWith("EMT") }.map { it.message })
    }

    @Test
    fun subscriptionReminderRules() {
        // Moves the installation date back and re-initialises billing on the local adapter so the
        // expiry is read afresh. It then rebuilds and returns the single subscription row, or
        // null.
        fun reminder(installedDaysAgo: Double): LocalNotificationEntity? {
            // Fractional days go through minutes: 29.5 days is 42480 minutes.
            UserPreferences.installationDate = DateTime().minusMinutes((installedDaysAgo * 24 * 60).toInt())
            BillingManager.INSTANCE.initialize(LocalBillingAdapter())
            return rebuild().singleOrNull { it.has("notificationType", LocalNotificationEntity.NOTIFICATION_TYPE_SUBSCRIPTION_EXPIRATION) }
        }
        // A lambda, so each check reads the expiry after the latest initialize.
        val expiry = { BillingManager.INSTANCE.subscriptionExpirationDate }
        // The 30-day trial: the largest lead (7, 3 or 1 days) that still fits, at 08:00 of that day.
        for ((daysAgo, lead) in listOf(0.0 to 7, 25.0 to 3, 28.0 to 1)) {
            // Installs 0, 25 and 28 days ago leave 30, 5 and 2 days, so the leads are 7, 3 and 1
            // day.
            val row = reminder(daysAgo)!!
            assertEquals(expiry().minusDays(lead).withTimeAtStartOfDay().plusHours(8), row.triggerDate)
            assertTrue(row.message!!.contains("will expire in $lead day"))
        }
        // Less than a day left: at the expiry itself; once expired: none.
        val last = reminder(29.5)!!
        // An install 29.5 days ago leaves half a day, too little for even a 1-day lead.
        assertEquals(expiry(), last.triggerDate)
        assertTrue(last.message!!.contains("has expired"))
        // At 31 days the trial has ended and no row is written.
        assertEquals(null, reminder(31.0))
    }
}
