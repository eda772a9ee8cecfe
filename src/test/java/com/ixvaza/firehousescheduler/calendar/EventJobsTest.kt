package com.ixvaza.firehousescheduler.calendar

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.EventEditActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EventJobsTest {
    private lateinit var calendar: CalendarEntity

    @Before
    fun setUp() {
        calendar = CalendarEntity().apply { title = "Station 1" }
        calendar.save()
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() = DatabaseRepository.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds the activity the given one started last. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    private fun type(name: String) = calendar.eventTypes.select().where("name", name).first()!!

    @Test
    fun addRecurringEventFromCalendarMenuRefusesEndBeforeStart() {
        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.addButton)
        val edit = next(home, EventEditActivity::class.java)
        val form = edit.form
        val start = (form.findInputByTag(EventEditActivity.FORM_TAG_START_DATE) as DateInput).value!!
        (form.findInputByTag(EventEditActivity.FORM_TAG_EVENT_TYPE) as SelectInput).value = type("Education")
        (form.findInputByTag(EventEditActivity.FORM_TAG_TITLE) as TextInput).setValue("Drill")
        val repeat = form.findInputByTag(EventEditActivity.FORM_TAG_REPEAT) as SelectInput
        repeat.value = repeat.options.first { it.second == "Every Week" }.first
        val end = form.findInputByTag(EventEditActivity.FORM_TAG_END_DATE) as DateInput
        end.value = start.minusHours(1)
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).message.contains("End date must be after start date") })
        assertEquals(0, EntityQueryBuilder(EventEntity::class).all().size)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        end.value = start.plusHours(2)
        shadowOf(edit).clickMenuItem(R.id.saveButton)
        idle()
        assertTrue(edit.isFinishing)
        val saved = EntityQueryBuilder(EventEntity::class).all().single()
        assertEquals("Drill", saved.title)
        assertEquals("Education", saved.eventType.get()!!.name)
        assertEquals(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly, saved.recurrenceRule!!.frequency)
        assertEquals(start.plusHours(2).millis, saved.endDate!!.millis)
    }
}
