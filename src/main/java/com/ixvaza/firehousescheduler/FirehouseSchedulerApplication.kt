/*
 * Sets up the app when the process starts. It initialises Joda time zone data and registers the
 * default database connection, creates a device token and applies the saved time zone. It then
 * starts the cloud sync, notifier, background and billing services and subscribes this object to
 * the app's event bus. After that, events drive the work. A saved syncable entity raises a flag,
 * and the next committed transaction turns that flag into one cloud sync. A sync that applied
 * changes posts EventsUpdated(null), which resyncs every calendar, refreshes notifications and
 * system calendars, and updates both widget types. The companion exposes the application instance
 * and the last resumed activity to code that has no Context.
 */
package com.ixvaza.firehousescheduler

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.multidex.MultiDexApplication

import com.google.common.eventbus.Subscribe
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.TransactionListener
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.SparkDatabaseConnection
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.events.AutomaticBackupCompleted
import com.ixvaza.firehousescheduler.events.BillingDataUpdated
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.events.CloudConnectSyncCompleted
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.events.SchedulerCalendarCreated
import com.ixvaza.firehousescheduler.events.SchedulerEventCreated
import com.ixvaza.firehousescheduler.events.ShiftScheduleTemplateCreated
import com.ixvaza.firehousescheduler.events.SyncableEntitySaved
import com.ixvaza.firehousescheduler.events.UserAuthenticated
import com.ixvaza.firehousescheduler.events.UserLoggedOut
import com.ixvaza.firehousescheduler.events.UserRegistered
import com.ixvaza.firehousescheduler.events.VisibleCalendarsUpdated
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.NotifierService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.billing.local.LocalBillingAdapter
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.ixvaza.firehousescheduler.widgets.CalendarWidgetProvider
import com.ixvaza.firehousescheduler.widgets.EventListWidgetProvider

import java.util.UUID

import net.danlew.android.joda.JodaTimeAndroid

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class FirehouseSchedulerApplication: MultiDexApplication() {
    companion object {
        /**
         * Assigned at the start of onCreate; reading it earlier throws, because it is lateinit.
         */
        lateinit var appContext: FirehouseSchedulerApplication
            private set
        /**
         * Only onActivityResumed writes this, so it holds the most recently resumed activity even
         * after that activity pauses or is destroyed.
         */
        var currentActivity: Activity? = null
            private set
        var pendingNotificationExtras: Bundle? = null
    }

    /**
     * Set by onSyncableEntitySaved and consumed in onAfterCommit, so several saves committed
     * together lead to a single sync request.
     */
    private var syncableEntitySaved: Boolean = false

    override fun onCreate() {
        super.onCreate()

        // Done first so that app() works for anything the following setup steps call.
        appContext = this

        JodaTimeAndroid.init(this)

        // The connection must be registered before db() is called below, since db() looks it up by
        // name.
        DatabaseRepository
                .addConnection(SparkDatabaseConnection(this), default = true)
                .initialize()

        db().addTransactionListener(object: TransactionListener {
            override fun onAfterRollback() {}
            override fun onAfterBegin() {}
            override fun onBeforeCommit() {}
            // Only a commit consumes the flag; after a rollback it stays set and carries over to
            // the next commit. It is cleared before triggerSync so that a commit caused by the
            // sync does not see it still set.
            override fun onAfterCommit() {
                if (syncableEntitySaved) {
                    syncableEntitySaved = false
                    CloudConnectService.INSTANCE.triggerSync()
                }
            }
        })

        // The token is generated only while it is empty, so it stays the same across later
        // launches.
        if (UserPreferences.deviceToken == "") {
            UserPreferences.deviceToken = UUID.randomUUID().toString()
        }

        // Makes the saved zone the default for every later DateTime created without an explicit
        // zone; this needs the time zone data set up by JodaTimeAndroid.init.
        DateTimeZone.setDefault(DateTimeZone.forID(UserPreferences.defaultTimeZone))

        // Must run before isCloudConnectEnabled is read and before triggerSync is called below.
        CloudConnectService.INSTANCE.initialize()

        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            NotifierService.INSTANCE.start()
        }

        registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            // Resume is the only lifecycle callback with an effect here.
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }
        })

        // Events posted before this registration are not delivered to this object's @Subscribe
        // methods.
        EventBusService.sharedInstance.eventBus.register(this)
        CalendarService.sharedInstance.triggerLocalNotificationsUpdate()
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) CloudConnectService.INSTANCE.triggerSync()
        BackgroundService.start()
        startBillingManager()
        CalendarService.sharedInstance.fetchSystemCalendars()
    }

    /**
     * A null calendar means every stored calendar: each CalendarEntity row is wrapped and
     * resynced, as happens after EventsUpdated(null). A non-null calendar resyncs only that one.
     * Notifications, system calendars and widgets are refreshed in both cases.
     */
    private fun refreshCalendarData(schedulerCalendar: SchedulerCalendarObject?) {
        val calendars = ArrayList<SchedulerCalendarObject>()

        if (schedulerCalendar != null) {
            calendars.add(schedulerCalendar)
        } else {
            for (entity in EntityQueryBuilder(CalendarEntity::class).all()) {
                calendars.add(SchedulerCalendarObject(entity))
            }
        }

        for (cal in calendars) {
            CalendarService.sharedInstance.triggerCalendarSync(cal)
        }

        CalendarService.sharedInstance.triggerLocalNotificationsUpdate()

        for (systemCalendar in CalendarService.sharedInstance.systemCalendars) {
            systemCalendar.refresh()
        }

        refreshWidgets()
    }

    /**
     * Sends one ACTION_APPWIDGET_UPDATE broadcast to each of the two providers, carrying all of
     * that provider's current widget ids; if no widgets are placed, the id array is empty.
     */
    private fun refreshWidgets() {
        run {
            val intent = Intent(this, EventListWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = AppWidgetManager.getInstance(this).getAppWidgetIds(
                ComponentName(this, EventListWidgetProvider::class.java)
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)
        }

        run {
            val intent = Intent(this, CalendarWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = AppWidgetManager.getInstance(this).getAppWidgetIds(
                ComponentName(this, CalendarWidgetProvider::class.java)
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        BackgroundService.stop()
        NotifierService.INSTANCE.stop()
    }

    /**
     * Returns a single-element list: a CalendarActivity intent that clears the existing task. The
     * view date travels as epoch milliseconds under "viewDateMillis" and is left out when null.
     */
    fun getDefaultActivityStack(context: Context, calendarViewDate: DateTime? = null): ArrayList<Intent> {
        val stack = ArrayList<Intent>()

        Intent(context, CalendarActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            calendarViewDate?.let {
                putExtra("viewDateMillis", it.millis)
            }

            stack.add(this)
        }

        return stack
    }

    /**
     * Chooses the billing adapter from hasAuthenticated. Only authenticated users get the cloud
     * adapter and an asynchronous upload of local purchase receipts. The cast relies on initialize
     * having installed the adapter passed to it.
     */
    fun startBillingManager() {
        if (UserPreferences.hasAuthenticated) {
            BillingManager.INSTANCE.initialize(CloudBillingAdapter())
            (BillingManager.INSTANCE.billingAdapter as CloudBillingAdapter).submitAllLocalPurchaseReceiptsAsync()
        } else {
            BillingManager.INSTANCE.initialize(LocalBillingAdapter())
        }
    }

    @Subscribe
    fun onSchedulerCalendarCreated(event: SchedulerCalendarCreated) {

    }

    @Subscribe
    fun onSchedulerEventCreated(event: SchedulerEventCreated) {

    }

    @Subscribe
    fun onShiftScheduleTemplateCreate(event: ShiftScheduleTemplateCreated) {

    }

    @Subscribe
    fun onUserRegistered(event: UserRegistered) {

    }

    @Subscribe
    fun onEventsUpdated(event: EventsUpdated) {
        refreshCalendarData(event.schedulerCalendar)
    }

    @Subscribe
    fun onCalendarUpdated(event: CalendarUpdated) {
        refreshCalendarData(event.schedulerCalendar)
    }

    @Subscribe
    fun onVisibleCalendarsUpdated(event: VisibleCalendarsUpdated) {
        refreshWidgets()
    }

    @Subscribe
    fun onBillingDataUpdated(event: BillingDataUpdated) {
        CalendarService.sharedInstance.triggerLocalNotificationsUpdate()
    }

    @Subscribe
    fun onAutomaticBackupCompleted(event: AutomaticBackupCompleted) {
        // Shown from the application context, so it appears whichever activity is in front.
        Toast.makeText(this, "An automatic backups has been completed: ${event.filename}", Toast.LENGTH_LONG).show()
    }

    @Subscribe
    fun onSyncableEntitySaved(event: SyncableEntitySaved) {
        syncableEntitySaved = true
    }

    @Subscribe
    fun onUserAuthenticated(event: UserAuthenticated) {
        // The flag is set first so that a later startBillingManager call chooses the cloud
        // adapter; the running manager is switched by adapter class rather than reinitialised.
        UserPreferences.hasAuthenticated = true
        BillingManager.INSTANCE.setBillingAdapterClass(CloudBillingAdapter::class)
        (BillingManager.INSTANCE.billingAdapter as CloudBillingAdapter).submitAllLocalPurchaseReceiptsAsync()
        CloudConnectService.INSTANCE.triggerSync()
        NotifierService.INSTANCE.start()
    }

    @Subscribe
    fun onUserLoggedOut(event: UserLoggedOut) {
        NotifierService.INSTANCE.stop()
    }

    @Subscribe
    fun onCloudConnectSyncCompleted(event: CloudConnectSyncCompleted) {
        // When a sync applies no transactions nothing is posted, so no calendar or widget refresh
        // follows.
        if (event.numberOfTransactionsApplied > 0) {
            EventBusService.sharedInstance.eventBus.post(EventsUpdated(null))
        }
    }
}
