/*
 * Robolectric tests of EventEditActivity on one occurrence of a weekly event. setUp saves a
 * calendar with the default types, selects it, and saves a recurring Drill of the Education type.
 * Each test opens the editor on an occurrence as EventDetailsActivity does, saves or deletes
 * through the menu and answers the dialog. It then reads the stored events back.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.Repository
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventEditTest {
    /**
     * 2024-01-01 was a Monday, so plusWeeks(n) lands on the nth later occurrence.
     */
    private val first = DateTime(2024, 1, 1, 8, 0) // weekly series: Mondays 08:00-09:00
    private lateinit var calendar: CalendarEntity
    private lateinit var event: EventEntity

    @Before
    fun setUp() {
        calendar = CalendarEntity().apply { title = "Station 1" }
        calendar.save()
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
        event = EventEntity().apply {
            calendar.attach(this@EventEditTest.calendar)
            eventType.attach(this@EventEditTest.calendar.eventTypes.select().where("name", "Education").first())
            title = "Drill"
            startDate = first
            endDate = first.plusHours(1)
            recurrenceObject = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, null, "Every Week").toJson()
        }
        event.save()
    }

    /** The application registers its database again for each test. */
    @After
    fun tearDown() = DatabaseRepository.clear()

    /** Opens the editor the way EventDetailsActivity does, on the occurrence of the given week. */
    private fun open(week: Int): EventEditActivity {
        // Week 2 opens the occurrence of 2024-01-15, from 08:00 to 09:00.
        val start = first.plusWeeks(week)
        val intent = Intent(RuntimeEnvironment.getApplication(), EventEditActivity::class.java)
            .putExtra("eventId", event.id)
            .putExtra("occurrenceStartDateMillis", start.millis)
            .putExtra("occurrenceEndDateMillis", start.plusHours(1).millis)
        // setup() drives the activity through create, start and resume, so its form exists.
        return Robolectric.buildActivity(EventEditActivity::class.java, intent).setup().get()
    }

    private fun saveTitle(activity: EventEditActivity, title: String, choice: Int) {
        (activity.form.findInputByTag(EventEditActivity.FORM_TAG_TITLE) as TextInput).setValue(title)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.saveButton))
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // Indexes 0 and 1 of the list dialog are the choices the two save tests rely on, as their
        // expected titles show: this occurrence only, or this and later ones.
        list.performItemClick(null, choice, choice.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    /** Titles shown on each of the first six Mondays. */
    private fun titlesByWeek(): List<List<String>> {
        // The window runs from 2023-12-31 to 2024-02-11, covering the Mondays from January 1 to
        // February 5.
        val events = CalendarService.sharedInstance.getEventsForCalendar(RuntimeEnvironment.getApplication(),
            SchedulerCalendarObject(calendar), first.minusDays(1), first.plusWeeks(6).minusDays(1))
        // Matching by dayOfYear is unambiguous here: the six Mondays fall on days 1, 8, 15, 22, 29
        // and 36 of 2024.
        return (0 until 6).map { w -> events.filter { it.startDate.dayOfYear == first.plusWeeks(w).dayOfYear }.map { it.title } }
    }

    @Test
    fun thisEventOnlySplitsOffOneOccurrence() {
        saveTitle(open(2), "Moved", 0)
        val d = listOf("Drill")
        // Only the third Monday changes, and the split occurrence leaves no duplicate Drill on
        // that day.
        assertEquals(listOf(d, d, listOf("Moved"), d, d, d), titlesByWeek())
    }

    @Test
    fun allFutureEventsChangesThisAndLaterOccurrences() {
        saveTitle(open(2), "Moved", 1)
        val d = listOf("Drill")
        val m = listOf("Moved")
        // Weeks 0 and 1 keep the old title; the series from the opened occurrence on takes the new
        // one.
        assertEquals(listOf(d, d, m, m, m, m), titlesByWeek())
    }

    @Test
    fun deleteFromMenuRemovesEvent() {
        // Made non-recurring before opening; the delete is then confirmed with the alert's
        // positive button.
        event.recurrenceObject = null
        event.save()
        val activity = open(0)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.deleteButton))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // find looks the row up by primary key and gives null once it is gone.
        assertNull(Repository(EventEntity::class).find(event.id!!))
        assertTrue(activity.isFinishing)
    }
}
