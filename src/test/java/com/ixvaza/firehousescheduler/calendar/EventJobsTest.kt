/*
 * Drives the calendar's event screens end to end under Robolectric: adding a recurring event from
 * the month menu, deleting or editing occurrences opened from today's list, managing event types
 * from settings, and blocking editing after the trial ends. setUp saves one calendar, selects it
 * in UserPreferences and attaches the default event types to it, so every screen and query works
 * on that calendar. tearDown clears the database registration so the next test starts empty. Each
 * test builds an activity and clicks through views or menus. It then idles the main looper so
 * posted work and dialogs run, and builds the next started screen from its intent with next().
 */
package com.ixvaza.firehousescheduler.calendar

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BillingActivity
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.activities.EventEditActivity
import com.ixvaza.firehousescheduler.activities.EventTypeEditActivity
import com.ixvaza.firehousescheduler.activities.EventTypeListActivity
import com.ixvaza.firehousescheduler.activities.MenuActivity
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric supplies the Android framework, so activities, dialogs and the main Looper all run
 * inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class EventJobsTest {
    /**
     * Recreated in setUp before each test; type(), weeklyDrill() and titlesByWeek() all read it,
     * so it must be saved before any of them runs.
     */
    private lateinit var calendar: CalendarEntity

    @Before
    fun setUp() {
        calendar = CalendarEntity().apply { title = "Station 1" }
        // save() assigns the id read on the next line; the !! there fails setUp at once if no id
        // was given.
        calendar.save()
        // Marks this calendar as the selected one, so the screens opened by the tests and the
        // queries below work on the same calendar.
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        // Each default type is attached before its own save, so type(name) can later find entries
        // such as "Education" or "Court Day" in calendar.eventTypes.
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    /** The application registers its database again for each test. */
    @After
    fun tearDown() = DatabaseRepository.clear()

    /**
     * Robolectric keeps posted tasks queued until the queue is drained, so clicks that post work,
     * show dialogs or finish screens need this call before the test checks their effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds the activity the given one started last. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each started screen can be taken
        // only once; it is null if nothing was started.
        val intent = shadowOf(from).nextStartedActivity
        // Fails at once if the screen started a different class; the !! fails if the intent has no
        // component.
        assertEquals(type.name, intent.component!!.className)
        // setup() runs create, start, post-create, resume and visible; the extra idle lets work
        // posted during those steps finish before the test reads views.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /**
     * Looks the type up by its name column within this calendar only; the !! fails the test when
     * no type has that name, for example after "Swap Day" is renamed.
     */
    private fun type(name: String) = calendar.eventTypes.select().where("name", name).first()!!

    @Test
    fun addRecurringEventFromCalendarMenuRefusesEndBeforeStart() {
        // The month screen; its add menu item starts the event editor.
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.addButton)
        val edit = next(home, EventEditActivity::class.java)
        val form = edit.form
        // The editor opens with a start date already filled in; the end dates below are set
        // relative to it, and the !! fails if it starts empty.
        val start = (form.findInputByTag(EventEditActivity.FORM_TAG_START_DATE) as DateInput).value!!
        (form.findInputByTag(EventEditActivity.FORM_TAG_EVENT_TYPE) as SelectInput).value = type("Education")
        (form.findInputByTag(EventEditActivity.FORM_TAG_TITLE) as TextInput).setValue("Drill")
        val repeat = form.findInputByTag(EventEditActivity.FORM_TAG_REPEAT) as SelectInput
        // Each option pairs a stored value (first) with its label (second); the value is picked by
        // the label "Every Week".
        repeat.value = repeat.options.first { it.second == "Every Week" }.first
        val end = form.findInputByTag(EventEditActivity.FORM_TAG_END_DATE) as DateInput
        // An end one hour before the start must be refused.
        end.value = start.minusHours(1)
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        // The refusal comes as an alert whose message contains the validation text.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).message.contains("End date must be after start date") })
        // The refused save left no event row behind.
        assertEquals(0, EntityQueryBuilder(EventEntity::class).all().size)

        // Dismisses the error alert; the form keeps its other values, so only the end date has to
        // change for the retry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With start at 09:00 this gives 11:00, after the start, so the same save now passes and
        // the editor finishes.
        end.value = start.plusHours(2)
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(edit.isFinishing)
        // single() also proves that the refused attempt did not add a second row.
        val saved = EntityQueryBuilder(EventEntity::class).all().single()
        assertEquals("Drill", saved.title)
        assertEquals("Education", saved.eventType.get()!!.name)
        assertEquals(EventRecurrenceFrequencyWeekly, saved.recurrenceRule!!.frequency)
        // The end is compared to the millisecond with the value typed in, so the stored end is not
        // rounded or moved.
        assertEquals(start.plusHours(2).millis, saved.endDate!!.millis)
    }

    /** A weekly "Drill" series that began two weeks ago, with an occurrence today at 08:00. */
    private fun weeklyDrill(): DateTime {
        // If today is a Wednesday, first is the Wednesday two weeks back at 08:00, so the weekly
        // rule gives occurrences two weeks ago, one week ago and today.
        val first = DateTime().withTime(8, 0, 0, 0).minusWeeks(2)
        EventEntity().apply {
            calendar.attach(this@EventJobsTest.calendar)
            eventType.attach(type("Education"))
            title = "Drill"
            startDate = first
            endDate = first.plusHours(1)
            // The rule goes into recurrenceObject as JSON, the form the entity stores it in.
            recurrenceObject = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, null, "Every Week").toJson()
        }.save()
        // Returned so callers can count weeks from the first occurrence.
        return first
    }

    /** Titles on each of the five weekly dates from the first one. */
    private fun titlesByWeek(first: DateTime): List<List<String>> {
        // The window runs from the day before the first occurrence to the day before week five, so
        // it covers weeks 0 to 4 exactly.
        val events = CalendarService.sharedInstance.getEventsForCalendar(RuntimeEnvironment.getApplication(),
            SchedulerCalendarObject(calendar), first.minusDays(1), first.plusWeeks(5).minusDays(1))
        // Each event is matched to a week by day of year; within these 35 days no two dates share
        // a day of year, so the year can be ignored. A week with no match gives an empty list.
        return (0 until 5).map { w -> events.filter { it.startDate.dayOfYear == first.plusWeeks(w).dayOfYear }.map { it.title } }
    }

    /** Opens today's list on the month screen and taps its first row. */
    private fun openDetailsFromTodayList(): ActivityController<EventDetailsActivity> {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        // Moves the month view to today, so its list shows today's occurrence from weeklyDrill.
        home.findViewById<View>(R.id.todayButton).performClick()
        idle()
        val list = home.findViewById<ListView>(R.id.eventList)
        // Polls up to 100 times with 20 ms sleeps, about two seconds, draining the looper each
        // round so the loaded result reaches the list; if it never loads, the item click below
        // fails.
        for (i in 0 until 100) { idle(); if (list.adapter != null) break; Thread.sleep(20) } // the list loads in an AsyncTask
        // Position 0 is the first event of today, the "Drill" occurrence.
        list.performItemClick(null, 0, 0)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(EventDetailsActivity::class.java.name, intent.component!!.className)
        // Returns the controller rather than the activity, so a test can pause and resume it
        // around receiveResult.
        return Robolectric.buildActivity(EventDetailsActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Picks an entry of the list-style androidx AlertDialog shown last; the cast fails if the
     * latest dialog is of another kind.
     */
    private fun chooseListItem(index: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, index, index.toLong())
        // Lets the choice's handler run before the test checks isFinishing.
        idle()
    }

    @Test
    fun detailsFromDayListDeletesThisAndAllFutureOccurrences() {
        val first = weeklyDrill()
        val details = openDetailsFromTodayList().get()
        assertEquals("Drill", details.findViewById<TextView>(R.id.eventTitleTextView).text.toString())
        details.findViewById<View>(R.id.deleteButton).performClick()
        // Confirms the delete alert; which occurrences to remove is then asked in a list dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        chooseListItem(1) // Delete All Future Events
        assertTrue(details.isFinishing)
        val d = listOf("Drill")
        // Weeks 0 and 1 keep the Drill; today's week 2 and every later week are empty, so the
        // series ends just before today's occurrence.
        assertEquals(listOf(d, d, listOf(), listOf(), listOf()), titlesByWeek(first))
    }

    @Test
    fun detailsEditsThisOccurrenceOnlyAndShowsTheEditedEvent() {
        val first = weeklyDrill()
        val controller = openDetailsFromTodayList()
        val details = controller.get()
        shadowOf(details).clickMenuItem(R.id.editButton)
        // The editor is started for a result; the request intent is kept so the result can be
        // handed back with it.
        val forResult = shadowOf(details).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EventEditActivity::class.java, forResult.intent).setup().get()
        (edit.form.findInputByTag(EventEditActivity.FORM_TAG_TITLE) as TextInput).setValue("Moved")
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        chooseListItem(0) // Update This Event Only
        assertTrue(edit.isFinishing)
        // The result is delivered while the details screen is paused, as on a device, and the
        // resume that follows lets it show the edited event.
        controller.pause()
        shadowOf(details).receiveResult(forResult.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        controller.resume()
        assertEquals("Moved", details.findViewById<TextView>(R.id.eventTitleTextView).text.toString())
        // The edited occurrence no longer belongs to the series, so its details text has no repeat
        // description.
        assertFalse(details.findViewById<TextView>(R.id.eventDetailsTextView).text.contains("Repeats"))
        val d = listOf("Drill")
        // Only week 2, today's occurrence, becomes "Moved"; the other weeks keep the series'
        // title.
        assertEquals(listOf(d, d, listOf("Moved"), d, d), titlesByWeek(first))
    }

    /**
     * Searches every input of the form by label; first() throws when no label matches, for example
     * after a rename.
     */
    private fun FormActivity.input(label: String) = form.allInputs().first { it.label == label }

    @Test
    fun eventTypesFromSettingsMenuEnableDisableAddEditDelete() {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.menuButton)
        val menu = next(home, MenuActivity::class.java)
        // The settings list is a preference fragment inside MenuActivity's container, so the
        // fragment is looked up there.
        val settings = menu.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat
        settings.findPreference<Preference>("event_types")!!.performClick()
        // The controller is kept so the list can be paused and resumed after each edit screen
        // returns.
        val listController = Robolectric.buildActivity(EventTypeListActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        val list = listController.get()

        // Toggling the "Court Day" row's switch saves the change at once; no save button is
        // pressed.
        list.input("Court Day").layout!!.findViewById<View>(R.id.switchView).performClick()
        assertFalse(type("Court Day").isEnabled)

        shadowOf(list).clickMenuItem(R.id.addButton)
        val add = next(list, EventTypeEditActivity::class.java)
        (add.input("Name") as TextInput).setValue("Swap Day")
        shadowOf(add).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(add.isFinishing)
        // A type made by the user is not a system type, which is how the queries below tell it
        // from the defaults.
        assertFalse(type("Swap Day").isSystemType)

        // Pausing and resuming the list before looking up the new row lets the list show rows
        // added since it was built.
        listController.pause().resume()
        list.input("Swap Day").layout!!.performClick()
        val edit = next(list, EventTypeEditActivity::class.java)
        (edit.input("Name") as TextInput).setValue("Swap Shift")
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        // Matches rows whose isSystemType is stored as "0", so only user types are listed; the
        // rename leaves exactly one.
        assertEquals(listOf("Swap Shift"), calendar.eventTypes.select().where("isSystemType", "0").all().map { it.name })

        listController.pause().resume()
        list.input("Swap Shift").layout!!.performClick()
        val delete = next(list, EventTypeEditActivity::class.java)
        shadowOf(delete).clickMenuItem(R.id.deleteButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(delete.isFinishing)
        // After the delete no user type remains; the default types are not part of this query.
        assertEquals(listOf<String>(), calendar.eventTypes.select().where("isSystemType", "0").all().map { it.name })
    }

    @Test
    fun expiredTrialTurnsEditingAwayWithTheSubscriptionAlert() {
        UserPreferences.installationDate = DateTime().minusDays(31) // only a test ages the install
        // Started after the install date is changed, so the billing manager works from the aged
        // date.
        app().startBillingManager()
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.addButton)
        val edit = next(home, EventEditActivity::class.java)
        // The editor finishes itself at once instead of showing its form.
        assertTrue(edit.isFinishing)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Subscription Expired", shadowOf(alert).title.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The alert's positive button starts BillingActivity from the editor, not from the month
        // screen.
        assertEquals(BillingActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
    }
}
