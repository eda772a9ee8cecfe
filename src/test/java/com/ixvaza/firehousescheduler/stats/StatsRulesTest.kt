/*
 * Robolectric tests pin the rules behind the statistics figures. EventTotals signs, colours and
 * formats balances in hours or days. EventTotalsTree sorts events into years and months.
 * CalendarService accrues periodic time and splits out current-year totals. The accrual and unit
 * enums round-trip through Gson, the database transformers and a saved EventTypeEntity. Each test
 * runs against a frozen clock and one saved calendar, both set up before and undone after it, and
 * builds its types and events through the small helpers below.
 */
package com.ixvaza.firehousescheduler.stats

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotals
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotalsTree
import com.ixvaza.firehousescheduler.common.eventtotals.YearTotals
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity.AccrualPeriod
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity.AccrualVariant
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity.StatUnit
import com.ixvaza.firehousescheduler.data.transformers.AccrualPeriodTransformer
import com.ixvaza.firehousescheduler.data.transformers.AccrualVariantTransformer
import com.ixvaza.firehousescheduler.data.transformers.StatUnitTransformer
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.Repository
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the statistics screens: common/eventtotals, accrual, the accrual and unit converters and transformers. */
@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {
    private lateinit var calendar: CalendarEntity

    @Before
    fun setUp() {
        // Freezing Joda's clock makes every DateTime() in the tests the same instant, so the
        // accrual counts below, measured up to today, come out exact.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2024, 6, 15, 12, 0).millis)
        // Every event type built by the helper attaches to this saved calendar.
        calendar = CalendarEntity().apply { title = "Station 1"; save() }
    }

    @After
    fun tearDown() {
        // Restores the system clock and empties the database, so neither the frozen time nor saved
        // rows carry into the next test.
        DateTimeUtils.setCurrentMillisSystem()
        DatabaseRepository.clear()
    }

    /**
     * Saved event type whose accrual fields are reset for the given variant; the variant may be
     * null, as in the empty-stats check.
     */
    private fun type(variant: AccrualVariant?, unit: StatUnit = StatUnit.Hours) = EventTypeEntity().apply {
        name = "T"; resetAccrualFieldsForAccrualVariant(variant); statsUnit = unit; this.calendar.attach(this@StatsRulesTest.calendar); save()
    }

    /**
     * Events last 90 minutes, so an event with null hours counts as 1.5 hours in the checks below;
     * used marks its time as spent rather than earned.
     */
    private fun event(type: EventTypeEntity, start: DateTime, hours: Double?, used: Boolean = false) = SchedulerEventObject(EventEntity().apply {
        startDate = start; endDate = start.plusMinutes(90); this.hours = hours; isTimeLost = used; eventType.attach(type)
    }, SchedulerCalendarObject(calendar))

    /**
     * Returns the colour of the one foreground span; single() fails the test if the text carries
     * none or more than one.
     */
    private fun color(text: Spanned) = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor

    @Test
    fun totalsShowTheBalanceMagnitudeColouredBySignInTheChosenUnit() {
        // The balance is base plus earned minus used: 10 + 5 - 20 = -5. The description prints the
        // magnitude 5.00 and shows the sign only through its negative colour.
        val short = EventTotals(hoursUsed = 20.0, hoursEarned = 5.0).apply { baseHours = 10.0 }
        assertEquals(-5.0, short.hoursTotalReal, 0.0)
        assertEquals("5.00 hour(s)", short.getSpannableHoursTotalDescription(true, StatUnit.Hours).toString())
        assertEquals(Util.negativeTextColor, color(short.getSpannableHoursTotalDescription(true, StatUnit.Hours)))
        // Zero totals take the neutral colour; a positive balance takes the positive one.
        assertEquals(Util.neutralTextColor, EventTotals().textColor)
        assertEquals(Util.positiveTextColor, EventTotals(hoursEarned = 1.0).textColor)

        // In days every figure is hours divided by 24: 36 h earned gives 1.50, 12 h used gives
        // 0.50 and the 24 h balance gives 1.00. Passing false drops the unit suffix.
        val days = EventTotals(hoursUsed = 12.0, hoursEarned = 36.0)
        assertEquals("+ 1.50 days(s)", days.getSpannableHoursEarnedDescription(true, StatUnit.Days).toString())
        assertEquals("- 0.50", days.getSpannableHoursUsedDescription(false, StatUnit.Days).toString())
        assertEquals("1.00 days(s)", days.getSpannableHoursTotalDescription(true, StatUnit.Days).toString())

        // getSpannableStatValue applies the same division. hideSign removes the sign text but
        // keeps the negative colour, and zero prints as positive unless zeroIsNegative is set.
        assertEquals("- 1.50", Util.getSpannableStatValue(-36.0, StatUnit.Days).toString())
        assertEquals("1.50", Util.getSpannableStatValue(-36.0, StatUnit.Days, hideSign = true).toString())
        assertEquals(Util.negativeTextColor, color(Util.getSpannableStatValue(-36.0, StatUnit.Days, hideSign = true)))
        assertEquals("+ 0.00", Util.getSpannableStatValue(0.0, StatUnit.Hours).toString())
        assertEquals("- 0.00", Util.getSpannableStatValue(0.0, StatUnit.Hours, zeroIsNegative = true).toString())

        val sick = type(AccrualVariant.Periodically, StatUnit.Days)
        // An event line follows its type's unit: a used 36 h event on a days type reads 1.50 days,
        // while null hours on an hours type falls back to the 90-minute duration.
        assertEquals("Used: 1.50 day(s)", event(sick, DateTime(2024, 1, 1, 8, 0), 36.0, used = true).getHoursDescription().toString())
        assertEquals("Earned: 1.50 hour(s)", event(type(AccrualVariant.Totals), DateTime(2024, 1, 1, 8, 0), null).getHoursDescription().toString())
    }

    @Test
    fun totalsTreeSortsYearsAndDropsMonthsAfterTheEndDateMonth() {
        val overtime = type(AccrualVariant.Totals)
        // Base of 10 hours and an end date in March: months after March are cut from each year's
        // month list.
        val tree = EventTotalsTree(10.0, DateTime(2024, 3, 15, 0, 0))
        tree.addToTotals(event(overtime, DateTime(2024, 3, 2, 8, 0), 2.0))
        tree.addToTotals(event(overtime, DateTime(2024, 5, 1, 8, 0), 1.0, used = true))
        tree.addToTotals(event(overtime, DateTime(2023, 12, 1, 8, 0), 4.0))
        tree.addToTotals(event(overtime, DateTime(2024, 1, 10, 8, 0), null))

        // Years come out ascending although the 2024 event was added before the 2023 one.
        assertEquals(listOf("2023", "2024"), tree.years.map { it.year })
        val year = tree.getYearWithName("2024")!!
        assertEquals(listOf("January", "February", "March"), year.months.map { it.month })
        // January gets 1.5 from the null-hours event, February has no events and March has 2.0.
        // The May use is gone from the month list but still counts in the year's 1.0 used.
        assertEquals(listOf(1.5, 0.0, 2.0), year.months.map { it.totals.hoursEarned })
        assertEquals(3.5 to 1.0, year.totals.hoursEarned to year.totals.hoursUsed)
        // Base hours stay on the tree and years start from zero, so the tree total is 10 + 4 + 3.5
        // - 1 = 16.5.
        assertEquals(0.0, year.totals.baseHours, 0.0)
        assertEquals(4.0, tree.getYearWithName("2023")!!.getMonthWithName("December")!!.totals.hoursEarned, 0.0)
        assertEquals(16.5, tree.totals.hoursTotalReal, 0.0)
        // An unknown month name truncates nothing, leaving all 12 months.
        assertEquals(12, YearTotals("2025").apply { truncateToMonth("Smarch") }.months.size)
    }

    @Test
    fun accrualCountsWholePeriodsUpToTodayAndTheCurrentYearOnlyForTotals() {
        val start = DateTime(2023, 6, 15, 0, 0)  // 366 days before today, 2024-06-15
        // With 366 days elapsed and 2 hours per period, 52 whole weeks give 104, 26 fortnights
        // give 52, 12 months give 24 and one year gives 2. No period accrues nothing.
        val earned = listOf(AccrualPeriod.Weekly, AccrualPeriod.BiWeekly, AccrualPeriod.Monthly, AccrualPeriod.Annually, null).map { period ->
            val sick = type(AccrualVariant.Periodically).apply { accrualPeriod = period; accrualStartDate = start; timeAccruedPerPeriod = 2.0; save() }
            // No events are passed, so hoursEarned is the accrual alone.
            CalendarService.sharedInstance.calculateHours(listOf(), sick, DateTime()).totals.hoursEarned
        }
        assertEquals(listOf(104.0, 52.0, 24.0, 2.0, 0.0), earned)

        val overtime = type(AccrualVariant.Totals)
        val vacation = type(AccrualVariant.Periodically)
        val events = listOf(event(overtime, DateTime(2023, 12, 1, 8, 0), 4.0), event(overtime, DateTime(2024, 2, 1, 8, 0), 3.0, used = true),
            event(vacation, DateTime(2024, 2, 2, 8, 0), 8.0))
        // Totals for a type count only that type's events, so the 8 h vacation event is ignored,
        // leaving 4 earned and 3 used. The current-year figures keep only the February use, since
        // the December earning falls in the previous year.
        val totals = CalendarService.sharedInstance.calculateHours(events, overtime, DateTime())
        assertEquals(4.0 to 3.0, totals.totals.hoursEarned to totals.totals.hoursUsed)
        assertEquals(0.0 to 3.0, totals.currentYearTotals.hoursEarned to totals.currentYearTotals.hoursUsed)
        // For a periodic type the event counts toward the totals, but the current-year earned
        // figure stays 0.
        val periodic = CalendarService.sharedInstance.calculateHours(events, vacation, DateTime())
        assertEquals(8.0 to 0.0, periodic.totals.hoursEarned to periodic.currentYearTotals.hoursEarned)

        var none: Any? = null
        // getStatsForEventType reports through a callback; a type without a variant yields an
        // empty list and a zero balance.
        CalendarService.sharedInstance.getStatsForEventType(type(null)) { list, _, tree -> none = list to (tree as EventTotalsTree).totals.hoursTotalReal }
        assertEquals(listOf<Any>() to 0.0, none)
        // Periodically has no target, while Contact has one.
        assertEquals(false to true, type(AccrualVariant.Periodically).hasTarget to type(AccrualVariant.Contact).hasTarget)
    }

    @Test
    fun convertersAndTransformersMapAccrualAndUnitValues() {
        val gson = Serializer.createGson()
        // Gson writes AccrualVariant as a number and the period and unit as lower-case strings.
        // Values it does not know read back as null rather than throwing.
        assertEquals(listOf("4", "\"biweekly\"", "\"days\""), listOf(AccrualVariant.Contact, AccrualPeriod.BiWeekly, StatUnit.Days).map { gson.toJson(it) })
        assertEquals(AccrualVariant.Contact, gson.fromJson("4", AccrualVariant::class.java))
        assertEquals(AccrualPeriod.BiWeekly, gson.fromJson("\"biweekly\"", AccrualPeriod::class.java))
        assertEquals(StatUnit.Days, gson.fromJson("\"days\"", StatUnit::class.java))
        assertNull(gson.fromJson("9", AccrualVariant::class.java))
        assertNull(gson.fromJson("\"fortnightly\"", AccrualPeriod::class.java))
        assertNull(gson.fromJson("\"weeks\"", StatUnit::class.java))

        // The database transformers write the same forms. unserialize ignores case in names
        // ("MONTHLY", "Days") and returns null for unknown values and for null. A non-numeric
        // variant string throws NumberFormatException, and serializing a value of the wrong type
        // throws.
        val period = AccrualPeriodTransformer(); val variant = AccrualVariantTransformer(); val unit = StatUnitTransformer()
        assertEquals(listOf("monthly", "3", "hours"), listOf(period.serialize(AccrualPeriod.Monthly), variant.serialize(AccrualVariant.Event), unit.serialize(StatUnit.Hours)))
        assertEquals(listOf(AccrualPeriod.Monthly, AccrualVariant.Periodically, StatUnit.Days), listOf(period.unserialize("MONTHLY"), variant.unserialize("2"), unit.unserialize("Days")))
        assertEquals(listOf(null, null, null, null), listOf(period.unserialize("daily"), variant.unserialize("7"), unit.unserialize("weeks"), period.unserialize(null)))
        assertThrows(NumberFormatException::class.java) { variant.unserialize("two") }
        assertThrows(RuntimeException::class.java) { unit.serialize("days") }

        // A saved and reloaded type must come back with the same variant, period and unit, which
        // runs the transformers through the repository.
        val saved = type(AccrualVariant.Periodically, StatUnit.Days).apply { accrualPeriod = AccrualPeriod.BiWeekly; save() }
        val loaded = Repository(EventTypeEntity::class).find(saved.id!!)!!
        assertEquals(listOf(AccrualVariant.Periodically, AccrualPeriod.BiWeekly, StatUnit.Days), listOf(loaded.accrualVariant, loaded.accrualPeriod, loaded.statsUnit))
    }
}
