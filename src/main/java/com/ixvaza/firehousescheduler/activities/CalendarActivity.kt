/*
 * Shows one calendar month and, when a day is picked, splits the screen so an event list for that
 * day fills the lower half. The month grid is rebuilt as a fresh CalendarMonthViewFragment on
 * every redraw, and the calendarMonthViewFragment field is repointed to it, so later calls always
 * reach the newest grid. Selection and split state are held in the activity, pushed into each new
 * fragment and saved across recreation. Event bus posts and resumes trigger refreshes, queued
 * remote notifications and one-time prompts, while the month picker's result is drawn by the
 * redraw in onResume.
 */
package com.ixvaza.firehousescheduler.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.common.eventbus.Subscribe
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.animations.ExpandAnimation
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityCalendarBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.events.RemoteNotificationReceived
import com.ixvaza.firehousescheduler.fragments.CalendarMonthViewFragment
import com.ixvaza.firehousescheduler.fragments.EventListFragment
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.NotificationService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import com.ixvaza.firehousescheduler.spotlight.RoundedRectangle
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.target.SimpleTarget
import org.joda.time.DateTime
import org.joda.time.LocalTime

/**
 * Activity class that displays the currently selected month of the calendar, as well as a list of events for the
 * selected day. If there's no day selected, displays just the current month.
 */
class CalendarActivity : BaseActivity() {
    /** Binding for this activity's view. */
    private lateinit var binding: ActivityCalendarBinding

    /** Calendar month fragment that is currently on-screen. */
    private lateinit var calendarMonthViewFragment: CalendarMonthViewFragment

    /** Currently displayed month. */
    private var displayMonth: Int

    /** Currently displayed year. */
    private var displayYear: Int

    /** True if the layout is currently set to show a calendar on the top half of the screen and an event list on the bottom half. */
    private var isSplitView = false

    /** Currently selected date. */
    private var selectedDate: DateTime? = null

    /** True until the activity has been resumed for the first time. */
    private var isFirstResume = true

    /**
     * Both codes are request IDs: the first is matched in onActivityResult, the second is passed
     * to requestPermissions.
     */
    companion object {
        /** Activity request ID used to launch the month picker. */
        private const val ACTIVITY_REQUEST_MONTH_PICKER = 1001
        private const val REQUEST_PERMISSION_READ_CALENDER = 1001
    }

    /**
     * The non-null Int properties need a value at construction, so they start at the current
     * month; onCreate sets them again from the intent or saved state.
     */
    init {
        val currentDateTime = DateTime()
        this.displayMonth = currentDateTime.monthOfYear
        this.displayYear = currentDateTime.year
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = ActivityCalendarBinding.inflate(layoutInflater)
        val rootView = this.binding.root
        this.setContentView(rootView)

        // Month and year are resolved in three layers, each overriding the last: the current date,
        // then a "viewDateMillis" extra, then saved instance state.
        this.displayMonth = DateTime().monthOfYear
        this.displayYear = DateTime().year

        val extras = this.intent?.extras
        if (extras != null) {
            // A missing extra reads as 0, so only a positive millisecond value moves the view; 0
            // and negative values keep the current month.
            val viewDateMillis = extras.getLong("viewDateMillis", 0)
            if (viewDateMillis > 0) {
                val viewDate = DateTime().withMillis(viewDateMillis)
                this.displayMonth = viewDate.monthOfYear
                this.displayYear = viewDate.year
            }
        }

        // Saved state is read after the extras, so a recreated activity keeps the month the user
        // navigated to rather than the one it was launched with.
        if (savedInstanceState != null) {
            //If the activity is being recreated, restore it's previous state
            this.isSplitView = savedInstanceState.getBoolean("isSplitView")
            this.displayMonth = savedInstanceState.getInt("displayMonth")
            this.displayYear = savedInstanceState.getInt("displayYear")

            val savedDateText = savedInstanceState.getString("selectedDate")
            if (savedDateText != null)
                // onSaveInstanceState stores an empty string when nothing is selected, so an empty
                // value maps back to null here.
                this.selectedDate = if (savedDateText.isNotEmpty()) DateUtils.parseDate(savedDateText) else null

            this.isFirstResume = savedInstanceState.getBoolean("isFirstResume")

            // The fragment manager restores the event list fragment itself, but its listener is a
            // plain property set in code, so it has to be attached again.
            val existingEventListFragment =
                this.supportFragmentManager.findFragmentByTag("eventListFragment") as EventListFragment?
            if (existingEventListFragment != null) {
                existingEventListFragment.interactionListener = EventListFragmentListener()
            }
        }

        this.binding.calendarsButton.setOnClickListener {
            val calendarListActivityIntent = Intent(this, CalendarListActivity::class.java)
            this.startActivity(calendarListActivityIntent)
        }

        this.binding.refreshButton.setOnClickListener {
            this.refreshEvents()
        }

        // Always jumps to the current month and loads today's events into the list. Today is only
        // marked as selected when the split view is already open, so a collapsed layout stays
        // collapsed.
        this.binding.todayButton.setOnClickListener {
            val currentDate = DateTime()
            this.displayMonth = currentDate.monthOfYear
            this.displayYear = currentDate.year
            if (this.isSplitView)
                this.selectedDate = DateTime().withTimeAtStartOfDay()
            this.displayCalendarMonthView(this.displayMonth, this.displayYear)

            val eventListFragment = EventListFragment.newInstance(currentDate)
            eventListFragment.interactionListener = EventListFragmentListener()
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.eventListContainer, eventListFragment, "eventListFragment").commit()
        }

        // This call assigns the lateinit calendarMonthViewFragment, which the split-view block and
        // showCoachMarks read afterwards, so it must run first.
        this.displayCalendarMonthView(
            this.displayMonth, this.displayYear
        )

        // Restores a split layout after recreation without animating: weight 1 is the same end
        // state that showEventList(true) animates toward.
        if (this.isSplitView) {
            val eventListContainerLayoutParams =
                this.binding.eventListContainer.layoutParams as LinearLayout.LayoutParams
            eventListContainerLayoutParams.weight = 1f
            this.binding.eventListContainer.layoutParams = eventListContainerLayoutParams

            this.calendarMonthViewFragment.useCondensedView = true
        }

        // Guava's EventBus delivers to the @Subscribe methods below on the posting thread. The
        // registration is undone in onDestroy, so the bus does not keep delivering to a destroyed
        // activity.
        EventBusService.sharedInstance.eventBus.register(this)

        // The flag is written before the delayed call, so coach marks are offered once per
        // activity class even if the screen closes before they appear.
        if (!UserPreferences.getHasShownCoachMarks(this.javaClass.simpleName)) {
            UserPreferences.setHasShownCoachMarks(this.javaClass.simpleName, true)

            // Posting with a one-second delay runs showCoachMarks after onCreate returns, giving
            // layout time to assign the widths and heights it reads.
            Handler().postDelayed({ this.showCoachMarks() },1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    /**
     * Builds spotlight targets in display order: add, statistics and menu buttons (each only if
     * its view is found), then the first day cell, then the calendars button. Each target is a
     * rounded rectangle sized to its view.
     */
    private fun showCoachMarks() {
        val coachMarkTargets = ArrayList<SimpleTarget>()

        val addButton = this.findViewById<View>(R.id.addButton)
        if (addButton != null) {
            val target = SimpleTarget.Builder(this)
                .setPoint(addButton)
                .setShape(RoundedRectangle(addButton.width.toFloat(), addButton.height.toFloat(), 8f, 8f))
                .setDescription("Tap to add an event to your calendar.")
                .build()
            coachMarkTargets.add(target)
        }

        val statsButton = this.findViewById<View>(R.id.statisticsButton)
        if (statsButton != null) {
            val target = SimpleTarget.Builder(this)
                .setPoint(statsButton)
                .setShape(RoundedRectangle(statsButton.width.toFloat(), statsButton.height.toFloat(), 8f, 8f))
                .setDescription("Tap to view and configure stats for events like sick, vacation, overtime and more.")
                .build()
            coachMarkTargets.add(target)
        }

        val menuButton = this.findViewById<View>(R.id.menuButton)
        if (menuButton != null) {
            val target = SimpleTarget.Builder(this)
                .setPoint(menuButton)
                .setShape(RoundedRectangle(menuButton.width.toFloat(), menuButton.height.toFloat(), 8f, 8f))
                .setDescription("Tap to customize and change app settings.")
                .build()
            coachMarkTargets.add(target)
        }

        // The rectangle of day 1 in the displayed month anchors the double-tap hint; its centre
        // becomes the spotlight point.
        val dateRect = this.calendarMonthViewFragment.getRectForDay(1)
        val target = SimpleTarget.Builder(this)
            .setPoint(dateRect.centerX(), dateRect.centerY())
            .setShape(
                RoundedRectangle(
                    dateRect.width(),
                    dateRect.height(),
                    8f,
                    8f
                )
            )
            .setDescription("Double tap a day to quickly add an event to your calendar.")
            .build()
        coachMarkTargets.add(target)

        val calendarsButton = this.binding.calendarsButton
        val target2 = SimpleTarget.Builder(this)
            .setPoint(calendarsButton)
            .setShape(
                RoundedRectangle(
                    calendarsButton.width.toFloat(), calendarsButton.height.toFloat(), 8f, 8f
                )
            )
            .setDescription("Tap here to create, edit and manage all your Spark calendars and device calendars.")
            .build()
        coachMarkTargets.add(target2)

        Spotlight.with(this).setTargets(coachMarkTargets)
            .setOverlayColor(R.color.coachMarkOverlay)
            .setClosedOnTouchedOutside(true)
            .start()
    }

    /**
     * The keys written here must match those read in onCreate; isFirstResume is saved so
     * recreation does not ask for permissions again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        //Save the current state of the activity
        outState.putBoolean("isSplitView", this.isSplitView)
        outState.putInt("displayMonth", this.displayMonth)
        outState.putInt("displayYear", this.displayYear)
        // A null selection is stored as an empty string, which onCreate turns back into null.
        outState.putString("selectedDate", if (this.selectedDate != null) DateUtils.formatDate(this.selectedDate!!)
                                 else "")
        outState.putBoolean("isFirstResume", this.isFirstResume)
    }

    /**
     * Called by the EventBus as a result of the contents of the calendar changing.
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe
    fun onEventsUpdated(event: EventsUpdated) {
        //The events changed, display the updated data.
        this.runOnUiThread {
            this.refreshEvents()
        }
    }

    /**
     * Displays a calendar fragment with the given month and year.
     */
    fun displayCalendarMonthView(month: Int,
        year: Int,
        slideDirection: Int = 0,
        direction: CalendarMonthViewFragment.FragmentInteractionListener.NavigateDirection = CalendarMonthViewFragment.FragmentInteractionListener.NavigateDirection.Vertical
    ) {
        // Each call creates a new month fragment, copies the current selection and split state
        // into it, and wires its callbacks back to this activity.
        val calendarMonthViewFragment = CalendarMonthViewFragment.newInstance(month, year)
        calendarMonthViewFragment.selectedDate = this.selectedDate
        calendarMonthViewFragment.useCondensedView = this.isSplitView
        calendarMonthViewFragment.interactionListener = object : CalendarMonthViewFragment.FragmentInteractionListener {
            /**
             * Called when the user selects a certain date on the calendar
             */
            override fun onDateSelected(date: DateTime?) {
                // The selection is kept in both the activity and the current fragment, so a later
                // redraw passes it on to the next fragment.
                this@CalendarActivity.selectedDate = date
                this@CalendarActivity.calendarMonthViewFragment.selectedDate = date

                // A date loads a new event list and opens the split view if it is closed; a
                // cleared date (null) closes the split view if it is open.
                if (date != null) {
                    //Send the selected date to the event list, to display the events for that date.
                    val eventListFragment = EventListFragment.newInstance(date)
                    eventListFragment.interactionListener = EventListFragmentListener()
                    this@CalendarActivity.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.eventListContainer, eventListFragment, "eventListFragment"
                        ).commit()

                    if (!this@CalendarActivity.isSplitView) this@CalendarActivity.showEventList(true)
                } else {
                    if (this@CalendarActivity.isSplitView) this@CalendarActivity.showEventList(false)
                }
            }

            override fun onDateDoubleTapped(date: DateTime) {
                // Today keeps the current time of day. Any other day is set to 08:00:00, so a
                // double tap on a past or future day opens the editor at 8 AM.
                var dateWithTime = date.withTime(LocalTime.now())
                if (dateWithTime.withTimeAtStartOfDay() != DateTime()
                        .withTimeAtStartOfDay()) {
                    //If calendar day is not today, default time to 8:00 AM
                    dateWithTime = dateWithTime
                        .withHourOfDay(8).withMinuteOfHour(0).withSecondOfMinute(0)
                }

                Util.presentEditEventActivity(this@CalendarActivity, dateWithTime)
            }

            override fun onNavigateForward(direction: CalendarMonthViewFragment.FragmentInteractionListener.NavigateDirection) {
                // Wraps past December: month 12 becomes 1 and the year goes up by one. The redraw
                // passes -1, which slides the new month in from the left or bottom.
                this@CalendarActivity.displayMonth++
                if (this@CalendarActivity.displayMonth > 12) {
                    this@CalendarActivity.displayMonth = 1
                    this@CalendarActivity.displayYear++
                }

                this@CalendarActivity.displayCalendarMonthView(
                    this@CalendarActivity.displayMonth, this@CalendarActivity.displayYear, -1,
                    direction
                )
            }

            override fun onNavigateBackward(direction: CalendarMonthViewFragment.FragmentInteractionListener.NavigateDirection) {
                // Wraps before January: month 1 becomes 12 and the year drops by one. The redraw
                // passes 1, which slides in from the right or top.
                this@CalendarActivity.displayMonth--
                if (this@CalendarActivity.displayMonth < 1) {
                    this@CalendarActivity.displayMonth = 12
                    this@CalendarActivity.displayYear--
                }

                this@CalendarActivity.displayCalendarMonthView(
                    this@CalendarActivity.displayMonth, this@CalendarActivity.displayYear, 1,
                    direction
                )
            }
        }

        run {
            val transaction = this.supportFragmentManager.beginTransaction()
            // setCustomAnimations applies only to operations added after it, so it is called
            // before replace. A slideDirection of 0, the default, matches no branch and swaps the
            // month without animation.
            if (direction == CalendarMonthViewFragment.FragmentInteractionListener.NavigateDirection.Horizontal) {
                when (slideDirection) {
                    -1 ->                         //Slide In Left
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                    1 ->                         //Slide In Right
                        transaction.setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_right
                        )
                }
            } else {
                when (slideDirection) {
                    -1 ->                         //Slide In Bottom
                        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
                    1 ->                         //Slide In Top
                        transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                }
            }

            // No tag is given here, so the month fragment is reached only through the field below,
            // never by tag lookup.
            transaction.replace(R.id.calendarContainer, calendarMonthViewFragment)
            transaction.commit()
        }

        // The field is reassigned after the transaction is committed; methods that use it always
        // act on this newest instance.
        this.calendarMonthViewFragment = calendarMonthViewFragment
    }

    /**
     * Refreshes the contents of the calendar and the event list.
     */
    fun refreshEvents() {
        // The tag matches the one used in every replace of eventListContainer; before any day is
        // picked there may be no list, and then only the month view is refreshed.
        val existingEventListFragment =
            this.supportFragmentManager.findFragmentByTag("eventListFragment") as EventListFragment?
        if (existingEventListFragment != null) {
            existingEventListFragment.refreshEvents()
        }

        this.calendarMonthViewFragment.refreshEvents()

        // A sync is started only when CloudConnectService reports it is enabled; refreshEvents
        // runs from the refresh button and from each EventsUpdated post.
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled)
            CloudConnectService.INSTANCE.triggerSync()
    }

    override fun onResume() {
        super.onResume()

        // Permissions are requested only on the first resume. Those not yet granted are asked
        // together in a single request.
        if (this.isFirstResume) {
            this.isFirstResume = false
            val missingPermissions = ArrayList<String>()
            //Request access to the user's calendar
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_CALENDAR
                )
                != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.READ_CALENDAR)
            }

            //Request access to write calendar
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_CALENDAR
                )
                != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.WRITE_CALENDAR)
            }

            //Request access to send notifications
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            // Nothing is requested when every permission is already granted.
            if (missingPermissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    missingPermissions.toTypedArray(),
                    REQUEST_PERMISSION_READ_CALENDER
                )
            }
        }

        // Redrawing on every resume picks up a month chosen in MonthPickerActivity, because
        // onActivityResult runs before onResume and only updates displayMonth and displayYear.
        this.displayCalendarMonthView(this.displayMonth, this.displayYear)

        //Retrieve any remote notifications queued up by the service
        this.showRemoteNotifications()

        try {
            // Automatic backup applies only to users who have not authenticated and who have
            // calendars. The try block keeps a failure from stopping the dialogs that follow.
            if (!UserPreferences.hasAuthenticated && db().hasCalendars) {
                val lastBackupDate = UserPreferences.lastAutomaticBackupDate
                // Runs when no backup is recorded or the last one is more than a day old: one from
                // 30 hours ago is older than now minus one day and triggers a backup, while one
                // from 10 hours ago does not.
                if (lastBackupDate == null || lastBackupDate < DateTime().minusDays(1)) {
                    //Automatically back up the user's data every day
                    BackgroundService.startAutomaticBackup()

                    // The time is recorded as soon as the backup is started, so the next one is at
                    // least a day later, whether or not this one finishes.
                    UserPreferences.lastAutomaticBackupDate = DateTime()
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (!UserPreferences.hasSeenFacebookDialog) {
            // The flag is set before the alert is shown, so the prompt appears once even if it is
            // dismissed; the positive button opens the page URL from resources.
            UserPreferences.hasSeenFacebookDialog = true

            Util.showAlert(
                this,
                "News on Facebook",
                "Like our Facebook page to stay updated on the latest news about the application",
                true,
                { _, _ ->
                    val likeIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(this.resources.getString(R.string.facebookUrl))
                        )
                    this.startActivity(likeIntent)
                }
            )
        }

        // Offered only to users who have not authenticated, and only once; declining shows a
        // follow-up note that the feature can be enabled later from settings.
        if (!UserPreferences.hasAuthenticated && !UserPreferences.hasSeenCloudConnectDialog) {
            //Offer Cloud Connect to users who haven't signed in yet
            UserPreferences.hasSeenCloudConnectDialog = true

            Util.showConfirmation(
                this,
                "New Cloud Connect Feature",
                "Spark is now offering Cloud Connect, which securely stores your data in the cloud and keeps all of your devices in sync.",
                { _, _ -> this.startActivity(Intent(this, CloudConnectActivity::class.java)) },
                { _, _ ->
                    Util.showAlert(
                        this,
                        "Cloud Connect",
                        "Don't miss out on the benefits of Cloud Connect! You can enable it at any time from the Settings menu."
                    )
                },
                "Enable",
                "No Thanks"
            )
        }
    }

    /**
     * Like onEventsUpdated, this may arrive on a background thread, so dialog work runs on the UI
     * thread.
     */
    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe
    fun onRemoteNotificationReceived(event: RemoteNotificationReceived) {
        //A notification was received, retrieve it from the remote notification queue and display it
        this.runOnUiThread {
            this.showRemoteNotifications()
        }
    }

    /**
     * Drains the queue: dequeueNotification is called until it returns null, and each notification
     * opens its own dialog before being marked read. Several queued notifications therefore open
     * several dialogs at once.
     */
    fun showRemoteNotifications() {
        var remoteNotification: NotificationService.Notification?
        while (NotificationService.dequeueNotification().also {
                remoteNotification = it
            } != null) {
            val notification = remoteNotification!!
            val alertBuilder = AlertDialog.Builder(this)
                .setTitle(notification.title)
                .setMessage(notification.message)

            // "alert" gets an OK button, "link" opens options["url"] from a button labelled
            // options["button_text"], and "billing" opens BillingActivity. Any other type shows
            // only the title and message.
            when (notification.type) {
                "alert" -> alertBuilder.setPositiveButton("OK", null)
                "link" -> {
                    alertBuilder.setPositiveButton(notification.options["button_text"]) { _, _ ->
                        val likeIntent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(notification.options["url"])
                            )
                        this.startActivity(likeIntent)
                    }

                    alertBuilder.setNegativeButton("Cancel", null)
                }
                "billing" -> {
                    alertBuilder.setPositiveButton("View Subscription") { _, _ ->
                        val billingActivityIntent = Intent(this, BillingActivity::class.java)
                        this.startActivity((billingActivityIntent))
                    }

                    alertBuilder.setNegativeButton("Dismiss", null)
                }
            }

            alertBuilder.show()

            NotificationService.markNotificationRead(notification)
        }
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //Inflate the menu; this adds items to the action bar if it's present.
        this.menuInflater.inflate(R.menu.menu_calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            R.id.menuButton -> {
                val menuActivityIntent = Intent(this, MenuActivity::class.java)
                this.startActivity(menuActivityIntent)
                return true
            }
            // Uses the date selected in the month grid, or the current moment if none is selected.
            // Today keeps the current time and any other day is set to 08:00:00, as for a double
            // tap.
            R.id.addButton -> {
                val currentDate = DateTime()
                var calendarDate: DateTime? =
                    this.calendarMonthViewFragment.selectedDate
                if (calendarDate == null) calendarDate = currentDate

                var calendarDateWithTime = calendarDate
                if (calendarDateWithTime.withTimeAtStartOfDay() != currentDate.withTimeAtStartOfDay()) {
                    //If calendar day is not today, default time to 8:00 AM
                    calendarDateWithTime = calendarDateWithTime
                        .withHourOfDay(8).withMinuteOfHour(0).withSecondOfMinute(0)
                }

                Util.presentEditEventActivity(this, calendarDateWithTime)

                return true
            }
            R.id.statisticsButton -> {
                val statsActivity = Intent(this, StatListActivity::class.java)
                this.startActivity(statsActivity)
            }
            // Passes the first day of the displayed month at midnight. Joda clamps the day when
            // the month changes, so going from a 31st to month 2 is valid before withDayOfMonth(1)
            // resets it.
            R.id.selectMonthButton -> {
                val monthPickerIntent =
                    Intent(this, MonthPickerActivity::class.java)
                monthPickerIntent.putExtra(
                    "initialDate", DateUtils.formatDate(
                        DateTime().withMonthOfYear(
                            this.displayMonth
                        ).withYear(this.displayYear)
                            .withDayOfMonth(1).withTimeAtStartOfDay()
                    )
                )
                this.startActivityForResult(monthPickerIntent, ACTIVITY_REQUEST_MONTH_PICKER)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the month picker result is handled here; a date that cannot be parsed or a cancelled
     * result leaves the displayed month unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ACTIVITY_REQUEST_MONTH_PICKER -> {
                //MonthPickerActivity finished
                if (resultCode == RESULT_OK) {
                    // Only month and year are taken from the result; the new month is drawn by the
                    // redraw in onResume, which runs after this.
                    val selectedDate = DateUtils.parseDate(
                        data?.extras?.getString("selectedDate")
                    )
                    if (selectedDate != null) {
                        this.displayMonth = selectedDate.monthOfYear
                        this.displayYear = selectedDate.year
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Animates the appearance of the event list
     */
    private fun showEventList(show: Boolean) {
        // Calls that ask for the state already shown do nothing, so repeated opens or closes do
        // not restart the animation.
        if (show != this.isSplitView) {
            this.isSplitView = show

            //Animate the appearance of the event list
            val initialWeight = if (show) 0f else 1f
            // The list container's layout weight moves from 0 to 1 when opening and from 1 to 0
            // when closing, over 200 ms, while the month grid switches to its condensed layout to
            // share the screen.
            val finalWeight = if (show) 1f else 0f
            val animation =
                ExpandAnimation(initialWeight, finalWeight, this.binding.eventListContainer)
            animation.duration = 200
            this.binding.eventListContainer.startAnimation(animation)

            this.calendarMonthViewFragment.useCondensedView = this.isSplitView
        }
    }

    /**
     * Back first closes an open split view and only leaves the activity when the list is already
     * hidden.
     */
    override fun onBackPressed() {
        //If the event list is currently opened, close it instead of exiting the app
        if (this.isSplitView) {
            this.showEventList(false)
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true, since this is the root of the app's activity stack.
     */
    override fun hidesBackButton(): Boolean = true

    /**
     * Event handler for [EventListFragment] interaction events.
     */
    private inner class EventListFragmentListener :
        EventListFragment.FragmentInteractionListener {
        /**
         * Clears the selection in both the activity and the month fragment, then collapses the
         * list if it is open.
         */
        override fun onCloseButtonClicked() {
            this@CalendarActivity.selectedDate = null
            this@CalendarActivity.calendarMonthViewFragment.selectedDate = null
            if (this@CalendarActivity.isSplitView) {
                this@CalendarActivity.showEventList(false)

                //Clear the selected date from the calendar too
                this@CalendarActivity.selectedDate = null
                this@CalendarActivity.calendarMonthViewFragment.selectedDate = null
            }
        }

        /**
         * For today, the editor opens at the current moment. For any other day it opens at
         * 08:00:00 on the given date.
         */
        override fun onAddEventButtonClicked(date: DateTime) {
            var calendarDateWithTime = DateTime()
            if (date.withTimeAtStartOfDay() != DateTime().withTimeAtStartOfDay()) {
                //If calendar day is not today, default time to 8:00 AM
                calendarDateWithTime = date.withHourOfDay(8)
                    .withMinuteOfHour(0).withSecondOfMinute(0)
            }

            Util.presentEditEventActivity(this@CalendarActivity, calendarDateWithTime)
        }
    }
}
