package com.ixvaza.firehousescheduler.stats

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.SchedulerEventListActivity
import com.ixvaza.firehousescheduler.activities.StatByContactActivity
import com.ixvaza.firehousescheduler.activities.StatByEventActivity
import com.ixvaza.firehousescheduler.activities.StatListActivity
import com.ixvaza.firehousescheduler.activities.StatPeriodicallyActivity
import com.ixvaza.firehousescheduler.activities.StatTotalsActivity
import com.ixvaza.firehousescheduler.activities.StatTotalsMonthActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.lorribex.fluid.DatabaseRepository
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

/** Issue 12: statistics, the personal catalog and trade/swap partners, each from the screen the app starts it from. */
@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    private lateinit var calendar: CalendarEntity

    @Before
    fun setUp() {
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 6, 15, 12, 0).millis)
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
        UserPreferences.selectedSchedulerCalendarId = calendar.id!!
        CalendarService.getDefaultEventTypes().forEach { it.calendar.attach(calendar); it.save() }
    }

    @After
    fun tearDown() {
        DateTimeUtils.setCurrentMillisSystem()
        DatabaseRepository.clear()
    }

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun type(name: String) = calendar.eventTypes.select().where("name", name).first()!!

    private fun event(type: String, start: DateTime, hours: Double, used: Boolean = false, contact: ContactEntity? = null) = EventEntity().apply {
        title = type; startDate = start; endDate = start.plusHours(hours.toInt()); isTimeLost = used
        calendar.attach(this@StatsJobsTest.calendar); eventType.attach(type(type)); contact?.let { this.contact.attach(it) }; save()
    }

    /** The row's shown figures ("value1" or "value1 | value2"), once the screen's background work has attached the form. */
    private fun FormActivity.rows(): Map<String, String> {
        waitFor { runCatching { form }.isSuccess && form.layout != null }
        return form.allInputs().filterIsInstance<InfoInput>().associate { input ->
            val v = input.layout!!
            val second = v.findViewById<TextView>(R.id.value2View)!!
            input.label!! to v.findViewById<TextView>(R.id.value1View)!!.text.toString() +
                (if (second.visibility == View.VISIBLE) " | " + second.text else "")
        }
    }

    private fun FormActivity.click(label: String) {
        rows()
        form.allInputs().first { it.label == label }.layout!!.let { (it.findViewById<View>(R.id.button) ?: it).performClick() }
    }

    private fun SchedulerEventListActivity.titles(): List<String> {
        val list = findViewById<ListView>(R.id.listView)!!
        waitFor { list.visibility == View.VISIBLE }
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.subtitleTextView)!!.text.toString() }
    }

    @Test
    fun statisticsFromCalendarMenuShowFiguresPerPeriodMonthEventAndContact() {
        type("Sick Leave").apply {
            accrualStartDate = DateTime(2024, 1, 1, 0, 0); accrualPeriod = EventTypeEntity.AccrualPeriod.Monthly
            timeAccruedPerPeriod = 8.0; timeCarriedOver = 10.0; save()
        }
        event("Sick Leave", DateTime(2024, 3, 4, 8, 0), 12.0, used = true)
        event("Sick Leave", DateTime(2024, 7, 1, 8, 0), 8.0, used = true)
        event("Overtime", DateTime(2023, 11, 10, 8, 0), 5.0)
        event("Overtime", DateTime(2024, 2, 3, 8, 0), 3.0)
        event("Overtime", DateTime(2024, 2, 20, 8, 0), 1.0, used = true)
        event("Overtime", DateTime(2024, 5, 1, 8, 0), 2.0)
        type("Comp Time").apply { accrualStartDate = DateTime(2024, 1, 1, 0, 0); save() }
        event("Comp Time", DateTime(2024, 4, 1, 8, 0), 6.0)
        event("Comp Time", DateTime(2024, 4, 10, 8, 0), 2.0, used = true)
        val alex = ContactEntity().apply { name = "Alex"; calendar.attach(this@StatsJobsTest.calendar); save() }
        val sam = ContactEntity().apply { name = "Sam"; calendar.attach(this@StatsJobsTest.calendar); save() }
        event("Trade", DateTime(2024, 3, 1, 8, 0), 10.0, contact = alex)
        event("Trade", DateTime(2024, 3, 8, 8, 0), 4.0, used = true, contact = alex)
        event("Trade", DateTime(2024, 4, 2, 8, 0), 3.0, used = true, contact = sam)

        val home = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.statisticsButton)
        val list = next(home, StatListActivity::class.java)
        assertEquals(mapOf("Comp Time" to "4.00 hour(s)", "Holiday Time" to "0.00 hour(s)", "Overtime" to "4.00 hour(s)",
            "Sick Leave" to "38.00 hour(s)", "Trade" to "+ 6.00 hour(s) | - 3.00 hour(s)", "Vacation" to "0.00 hour(s)"), list.rows())

        list.click("Sick Leave")
        val sick = next(list, StatPeriodicallyActivity::class.java)
        assertEquals("38.00", sick.rows()["Hours available"])
        assertEquals("+ 40.00 | - 12.00", sick.rows()["Hours earned/used"])
        (sick.form.allInputs().first { it.label == "Display To" } as DateInput).value = DateTime(2024, 12, 31, 0, 0)
        waitFor { sick.rows()["Hours available"] == "30.00" }
        assertEquals(DateTime(2024, 12, 31, 0, 0), UserPreferences.statPeriodicallyEndDatePreference)

        list.click("Overtime")
        val overtime = next(list, StatTotalsActivity::class.java)
        assertEquals(mapOf("2023" to "5.00 hour(s)", "2024" to "4.00 hour(s)"), overtime.rows())
        overtime.click("2024")
        val months = next(overtime, StatTotalsMonthActivity::class.java)
        assertEquals("2.00 hour(s)", months.rows()["February"])
        assertEquals("2.00 hour(s)", months.rows()["May"])
        assertEquals("0.00 hour(s)", months.rows()["March"])
        months.click("February")
        assertEquals(2, next(months, SchedulerEventListActivity::class.java).titles().size)

        list.click("Comp Time")
        val comp = next(list, StatByEventActivity::class.java)
        assertEquals("+ 6.00 | - 2.00", comp.rows()["Hours earned/used"])
        assertEquals("4.00", comp.rows()["Hours available"])

        list.click("Trade")
        val trade = next(list, StatByContactActivity::class.java)
        assertEquals(mapOf("Alex" to "6.00 hour(s)", "Sam" to "3.00 hour(s)"), trade.rows())
        trade.click("Alex")
        val alexTotals = next(trade, StatTotalsActivity::class.java)
        assertEquals(mapOf("2024" to "6.00 hour(s)"), alexTotals.rows())
        alexTotals.click("View All Trade w/ Alex")
        assertEquals(2, next(alexTotals, SchedulerEventListActivity::class.java).titles().size)
    }
}
