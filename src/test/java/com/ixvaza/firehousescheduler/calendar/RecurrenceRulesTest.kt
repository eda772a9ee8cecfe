/*
 * Checks recurrence rules, date ranges and form validators directly, with no screens: occurrence
 * lists for daily, weekly and monthly rules, including month-end clamping, nth-weekday rules,
 * repeat ends and a daylight-saving change. It also checks the RFC 5545 text each rule produces, a
 * round trip through the JSON a rule is stored as, and the messages validators collect. between()
 * and days() turn occurrence ranges into "yyyy-MM-dd HH:mm" strings, so each expectation is a
 * readable list. The time-zone test restores the default zone in finally, since Joda's default is
 * shared by the whole process.
 */
package com.ixvaza.firehousescheduler.calendar

import com.ixvaza.firehousescheduler.activities.EndDateValidator
import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.forms.validation.ValidationResult
import com.ixvaza.firehousescheduler.services.calendar.EventRecurrenceDayOfWeek
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly
import com.lorribex.fluid.DatabaseRepository
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecurrenceRulesTest {
    /** The application registers its database again for each test. */
    @After
    fun tearDown() = DatabaseRepository.clear()

    /**
     * Only each range's start is compared, formatted in the default time zone, so the expectations
     * hold for the zone the test runs in.
     */
    private fun days(ranges: List<DateRange>) = ranges.map { it.startDate.toString("yyyy-MM-dd HH:mm") }

    /**
     * from and to bound the search; start and start plus hours give the first occurrence and its
     * length, so hours = 96 makes each weekly occurrence four days long.
     */
    private fun SchedulerEventRecurrenceRule.between(from: DateTime, to: DateTime, start: DateTime, hours: Int = 1) =
        days(getOccurrencesBetweenDates(from, to, start, start.plusHours(hours)))

    /** A work day of a rotation, as CalendarService.syncSchedulerCalendar builds it for the device calendar. */
    @Test
    fun shiftPatternDayRepeatsOncePerRotationUntilTheNextSchedule() {
        val secondWorkDay = DateTime(2024, 1, 2, 0, 0)
        val rule = SchedulerEventRecurrenceRule().apply {
            frequency = EventRecurrenceFrequencyDaily
            interval = 3 // three work days
            recurrenceEnd = DateTime(2024, 1, 20, 0, 0).minusDays(1) // next schedule starts on the 20th
        }
        // UNTIL is printed as a date only: the 19th, the last day before the next schedule.
        assertEquals("FREQ=DAILY;INTERVAL=3;UNTIL=20240119", rule.getRFC5545String(secondWorkDay))
        // Every third day from the 2nd gives 2, 5, 8, 11, 14 and 17; the next one, the 20th, falls
        // after the repeat end on the 19th.
        assertEquals(listOf(2, 5, 8, 11, 14, 17),
            rule.getOccurrencesBetweenDates(DateTime(2024, 1, 1, 0, 0), DateTime(2024, 2, 1, 0, 0), secondWorkDay, secondWorkDay.plusDays(1))
                .map { it.startDate.dayOfMonth })
    }

    @Test
    fun recurrenceAcrossMonths() {
        // Monthly on the 31st: clamped in short months, back on the 31st after them, December rolls into January.
        val jan31 = DateTime(2024, 1, 31, 9, 0)
        val monthly = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyMonthly, 1, null, "Every Month")
        // Day 31 is clamped to the last day of a short month (29 in the leap February, 30 in
        // April) and returns to 31 in March; the window ends on May 1, so May 31 is left out.
        assertEquals(listOf("2024-01-31 09:00", "2024-02-29 09:00", "2024-03-31 09:00", "2024-04-30 09:00"),
            monthly.between(jan31, DateTime(2024, 5, 1, 0, 0), jan31))
        // The occurrence after December's is looked for up to the bound given last, and rolls over
        // into January of the next year.
        assertEquals("2025-01-31 09:00", days(listOfNotNull(monthly.getNextOccurrence(DateTime(2024, 12, 31, 9, 0), jan31, jan31.plusHours(1), DateTime(2025, 6, 1, 0, 0)))).single())
        // BYMONTHDAY comes from the start date's day of month.
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=31;INTERVAL=1", monthly.getRFC5545String(jan31))

        // Weekly seen in February: a four-day occurrence that began in January still overlaps the month.
        val weekly = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, null, "Every Week")
        val monday = DateTime(2024, 1, 1, 8, 0)
        // The Jan 29 occurrence is listed although it starts before the window: its 96 hours run
        // to Feb 2, past the window's start on Feb 1.
        assertEquals(listOf("2024-01-29 08:00", "2024-02-05 08:00", "2024-02-12 08:00", "2024-02-19 08:00", "2024-02-26 08:00"),
            weekly.between(DateTime(2024, 2, 1, 0, 0), DateTime(2024, 2, 29, 23, 59), monday, 96))
        // The first occurrence has no previous one (deleting from it removes the whole series).
        assertNull(weekly.getPreviousOccurrence(monday, monday, monday.plusHours(1)))
        // Going back from the second week's occurrence gives exactly the first start instant.
        assertEquals(monday, weekly.getPreviousOccurrence(monday.plusWeeks(1), monday, monday.plusHours(1))!!.startDate)
        // A repeat end stops the series.
        weekly.recurrenceEnd = DateTime(2024, 1, 15, 23, 59)
        // An end at 23:59 on the 15th still includes that day's 08:00 occurrence, so exactly three
        // remain.
        assertEquals(listOf("2024-01-01 08:00", "2024-01-08 08:00", "2024-01-15 08:00"), weekly.between(monday, DateTime(2024, 3, 1, 0, 0), monday))

        // "This week's day (monthly)": the third Tuesday, forwards and backwards.
        val thirdTuesday = DateTime(2024, 1, 16, 18, 0)
        // Together with the third-Tuesday start, this day entry makes the rule print as BYDAY=3TU
        // below.
        val byWeekday = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyMonthly, 1, null, "This week's day (monthly)")
            .apply { daysOfTheWeek = listOf(EventRecurrenceDayOfWeek(2, 3)) }
        // Each month's third Tuesday keeps the 18:00 time: the 16th, 20th and 19th.
        assertEquals(listOf("2024-01-16 18:00", "2024-02-20 18:00", "2024-03-19 18:00"), byWeekday.between(thirdTuesday, DateTime(2024, 3, 31, 0, 0), thirdTuesday))
        assertEquals("FREQ=MONTHLY;BYDAY=3TU", byWeekday.getRFC5545String(thirdTuesday))
        val feb20 = DateTime(2024, 2, 20, 18, 0)
        // Going back from February's occurrence lands on January's.
        assertEquals("2024-01-16 18:00", days(listOfNotNull(byWeekday.getPreviousOccurrence(feb20, thirdTuesday, thirdTuesday.plusHours(1)))).single())
        assertNull(byWeekday.getPreviousOccurrence(thirdTuesday, thirdTuesday, thirdTuesday.plusHours(1)))

        // The rule survives the JSON it is stored as.
        val stored = SchedulerEventRecurrenceRule.fromJsonRepresentation(byWeekday.toJson())
        // Compared through the occurrences both rules produce, so anything lost in the JSON that
        // changes the dates shows up here.
        assertEquals(byWeekday.between(thirdTuesday, DateTime(2024, 3, 31, 0, 0), thirdTuesday), stored.between(thirdTuesday, DateTime(2024, 3, 31, 0, 0), thirdTuesday))
    }

    @Test
    fun dailyAndWeeklyKeepTheirLocalTimeAcrossADstChange() {
        // Saved so finally can put it back; other tests would otherwise run in the changed zone.
        val saved = DateTimeZone.getDefault()
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York")) // clocks go forward on 2024-03-10
        try {
            val sunday = DateTime(2024, 3, 3, 8, 0)
            val weekly = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, null, "Every Week")
            // The occurrence on the 10th stays at 08:00 local time, although the clocks moved that
            // morning.
            assertEquals(listOf("2024-03-03 08:00", "2024-03-10 08:00", "2024-03-17 08:00"), weekly.between(sunday, DateTime(2024, 3, 17, 23, 0), sunday))
            val saturday = DateTime(2024, 3, 9, 8, 0)
            val daily = SchedulerEventRecurrenceRule(EventRecurrenceFrequencyDaily, 1, null, "Every Day")
            val occurrences = daily.getOccurrencesBetweenDates(saturday, DateTime(2024, 3, 11, 23, 0), saturday, saturday.plusHours(1))
            assertEquals(listOf("2024-03-09 08:00", "2024-03-10 08:00", "2024-03-11 08:00"), days(occurrences))
            // The step across the change is 23 real hours, so the rule adds calendar days in the
            // local zone rather than fixed 24-hour spans.
            assertEquals(23L * 3600_000, occurrences[1].startDate.millis - occurrences[0].startDate.millis)
            // Going back from the 10th gives the 9th at 08:00, not an hour earlier or later.
            assertEquals("2024-03-09 08:00", days(listOfNotNull(daily.getPreviousOccurrence(occurrences[1].startDate, saturday, saturday.plusHours(1)))).single())
        } finally {
            DateTimeZone.setDefault(saved)
        }
    }

    @Test
    fun dateRangeListsEveryDayItTouches() {
        val monday = DateTime(2024, 1, 1, 22, 0)
        // A range from 22:00 on the 1st to 01:00 on the 3rd touches three days, each listed at
        // midnight.
        assertEquals(listOf("2024-01-01 00:00", "2024-01-02 00:00", "2024-01-03 00:00"),
            DateRange(monday, DateTime(2024, 1, 3, 1, 0)).extractDates().map { it.toString("yyyy-MM-dd HH:mm") })
        // A half-hour range inside one day gives one date.
        assertEquals(1, DateRange(monday, monday.plusMinutes(30)).extractDates().size)
        // An end before the start yields only the start's own day.
        assertEquals(listOf(monday.withTimeAtStartOfDay()), DateRange(monday, monday.minusDays(2)).extractDates().toList())
    }

    @Test
    fun validatorsCollectEveryErrorAndRefuseARepeatEndBeforeTheStart() {
        val required = Validation.required("Title is required")
        // required fails on null and the empty string but accepts a blank " " and the non-string
        // 0.
        assertEquals(listOf(false, false, true, true), listOf(null, "", " ", 0).map { required(it).isValid })
        val numeric = Validation.numeric("Hours must be a number")
        // numeric accepts a decimal and refuses a word and null.
        assertEquals(listOf(true, false, false), listOf("12.5", "twelve", null).map { numeric(it).isValid })
        val email = Validation.email("Bad e-mail")
        assertEquals(listOf(true, false), listOf("crew@example.com", "crew@").map { email(it).isValid })
        // compose runs every validator instead of stopping at the first failure, so the empty
        // string collects both messages.
        val both = Validation.compose(required, numeric)("")
        // toString joins the collected messages with newlines.
        assertEquals("Title is required\nHours must be a number", both.toString())

        val start = DateInput("Start Date", 1).apply { value = DateTime(2024, 5, 10, 9, 0) }
        val repeatEnd = EndDateValidator(start)
        assertEquals(true, repeatEnd(DateTime(2024, 5, 10, 7, 0), ValidationResult()).isValid) // same day counts to its end
        // An empty repeat end is allowed; only a set one is compared with the start.
        assertEquals(true, repeatEnd(null, ValidationResult()).isValid)
        // A repeat end on the day before the start is refused even late that evening, with exactly
        // one error.
        assertEquals(listOf("Repeat end date must be later than event start date"), repeatEnd(DateTime(2024, 5, 9, 23, 0), ValidationResult()).getErrors())
    }
}
