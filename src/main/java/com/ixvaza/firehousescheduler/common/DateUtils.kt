/*
 * Formats, parses and shifts Joda-Time dates for the app. Preferences are read from
 * UserPreferences on each access, so a change of date order, clock style or week start applies to
 * the next call. Display patterns switch between day-first and month-first order, while the SQL
 * patterns are fixed and their datetime variant is read and written in UTC. The boundary helpers
 * build on beginningOfDay and endOfDay. The lenient formatDate, parseDate and parseTime return
 * null instead of throwing, while the system and ISO parsers throw on malformed input.
 */
package com.ixvaza.firehousescheduler.common

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

class DateUtils : net.danlew.android.joda.DateUtils() {

    class DateCriteria {
        var year: Int? = null
        var monthOfYear: Int? = null
        var weekOfMonth: Int? = null
        var dayOfWeek: Int? = null
        var dayOfMonth: Int? = null
    }

    companion object {

        val DEFAULT_TIME_FORMAT: String
            get() = "h:mm a"

        val DEFAULT_24HOUR_TIME_FORMAT: String
            get() = "HH:mm"

        val DEFAULT_DATE_FORMAT: String
            get() {
                // Any UserPreferences.dateFormat value other than "dmy" falls back to month-first
                // order.
                if (UserPreferences.dateFormat == "dmy") {
                    return "dd/MM/yyyy"
                }

                return "MM/dd/yyyy"
            }

        fun beginningOfDay(date: DateTime): DateTime {
            return DateTime(date).withTimeAtStartOfDay()
        }

        fun endOfDay(date: DateTime): DateTime {
            // Takes the start of the next day minus one millisecond, so 14:20 on any day becomes
            // 23:59:59.999 on that same day.
            return DateTime(date).plusDays(1).withTimeAtStartOfDay().minusMillis(1)
        }

        fun numberOfDaysBetween(startDate: DateTime, endDate: DateTime): Int {
            // Both ends are truncated to midnight, so 23:00 on one day to 01:00 the next counts as
            // 1, and an end before the start gives a negative count.
            return Days.daysBetween(beginningOfDay(startDate), beginningOfDay(endDate)).getDays()
        }

        @JvmOverloads
        fun formatDate(date: DateTime?, pattern: String = DEFAULT_DATE_FORMAT): String? {
            // The default pattern is read at call time. A null date, or any formatter error such
            // as a bad pattern, yields null.
            if (date == null) return null

            var formatted: String?
            try {
                val dateTimeFormatter = DateTimeFormat.forPattern(pattern)
                formatted = dateTimeFormatter.print(date)
            } catch (e: Exception) {
                formatted = null
            }

            return formatted
        }

        @JvmOverloads
        fun parseDate(dateString: String?, pattern: String = DEFAULT_DATE_FORMAT): DateTime? {
            if (dateString == null) return null

            var date: DateTime?
            try {
                // Parsing uses the default time zone, and text that does not match the pattern
                // gives null rather than an exception.
                date = DateTime.parse(dateString, DateTimeFormat.forPattern(pattern))
            } catch (e: Exception) {
                date = null
            }

            return date
        }

        val SYSTEM_DATE_FORMAT: String
            get() = "yyyy-MM-dd"

        val DATE_FORMAT_MONTH_NAME: String
            get() = "MMM"

        val DATE_FORMAT_MEDIUM: String
            get() {
                if (UserPreferences.dateFormat == "dmy") {
                    return "d MMM yyyy"
                }

                return "MMM d, yyyy"
            }

        val DATE_FORMAT_LONG: String
            get() {
                if (UserPreferences.dateFormat == "dmy") {
                    return "EEEE, d MMM yyyy"
                }

                return "EEE, MMM d, yyyy"
            }

        val DATETIME_FORMAT_MEDIUM: String
            get() {
                if (UserPreferences.dateFormat == "dmy") {
                    return "d MMM yyyy h:mm a"
                }

                return "MMM d, yyyy h:mm a"
            }

        val DATETIME_FORMAT_24HR_MEDIUM: String
            get() {
                if (UserPreferences.dateFormat == "dmy") {
                    return "d MMM yyyy k:mm"
                }

                return "MMM d, yyyy k:mm"
            }

        val DATETIME_FORMAT_SQL: String
            get() = "yyyy-MM-dd HH:mm:ss"

        val DATE_FORMAT_SQL: String
            get() = "yyyy-MM-dd"

        fun parseSystemDate(dateString: String): DateTime {
            // Gives local midnight of that date in the default zone. Unlike parseDate, it throws
            // on malformed text.
            val localDate = LocalDateTime.parse(dateString, DateTimeFormat.forPattern(DATE_FORMAT_SQL))
            return localDate.toDateTime()
        }

        fun parseSystemDateTime(dateTimeString: String): DateTime {
            val localDate = LocalDateTime.parse(dateTimeString, DateTimeFormat.forPattern(DATETIME_FORMAT_SQL))
            // The text is read as UTC, mirroring formatSystemDateTime, so a written value reads
            // back as the same instant to the second.
            return localDate.toDateTime(DateTimeZone.UTC)
        }

        fun formatSystemDateTime(dateTime: DateTime): String {
            // Converts to UTC before printing, so 14:30 at UTC+2 is written as 12:30.
            return DateTimeFormat.forPattern(DATETIME_FORMAT_SQL).print(DateTime(dateTime, DateTimeZone.UTC))
        }

        fun parseTime(timeString: String?, pattern: String = DEFAULT_TIME_FORMAT): LocalTime? {
            if (timeString == null) return null

            var date: LocalTime?
            try {
                date = LocalTime.parse(timeString, DateTimeFormat.forPattern(pattern))
            } catch (e: Exception) {
                date = null
            }

            return date
        }

        fun formatTime(date: DateTime?): String? {
            if (date == null) return null

            // Midnight is the only time with minute-of-day 0, so in 12-hour mode 00:00 prints "12
            // AM" while 09:05 prints "9:05 AM".
            if (UserPreferences.shouldUse24HourFormat) {
                return formatDate(date, "HH:mm")
            } else if (date.getMinuteOfDay() == 0) {
                return formatDate(date, "h a")
            } else {
                return formatDate(date, "h:mm a")
            }
        }

        fun lastDayOfYear(date: DateTime): DateTime {
            // The maximum day of year follows the year's length (366 in a leap year), and endOfDay
            // then moves to that day's last millisecond.
            return endOfDay(date.withDayOfYear(date.dayOfYear().getMaximumValue()))
        }

        fun lastDayOfMonth(date: DateTime): DateTime {
            // The maximum day of month follows the month's length, such as 29 for February in a
            // leap year.
            return endOfDay(date.withDayOfMonth(date.dayOfMonth().getMaximumValue()))
        }

        fun firstDayOfYear(date: DateTime): DateTime {
            return beginningOfDay(date.withDayOfYear(date.dayOfYear().getMinimumValue()))
        }

        fun firstDayOfMonth(date: DateTime): DateTime {
            return beginningOfDay(date.withDayOfMonth(date.dayOfMonth().getMinimumValue()))
        }

        fun isAfterOrEqualTo(date1: DateTime, date2: DateTime): Boolean {
            // Compares instants, so the same moment expressed in two zones counts as equal.
            return date1.isAfter(date2) || date1.isEqual(date2)
        }

        fun epoch(): DateTime {
            // Built in the default zone, so this is local midnight on 1 January 1970, which is the
            // zero instant only when that zone is UTC.
            return DateTime(1970, 1, 1, 0, 0, 0, 0).withTimeAtStartOfDay()
        }

        // Maps a Joda day of week (Sunday = 7) to 0..6 relative to the user's first day of the week
        fun normalizedDayOfWeek(dayOfWeek: Int): Int {
            // With startDayOfWeek 1, Sunday (7) becomes 0, then -1, and wraps to 6, while
            // Wednesday (3) becomes 2.
            var day = if (dayOfWeek == 7) 0 else dayOfWeek
            day -= UserPreferences.startDayOfWeek
            while (day < 0) {
                day += 7
            }
            while (day > 6) {
                day -= 7
            }
            return day
        }

        fun toRFC3339String(date: DateTime): String {
            // Prints ISO 8601 with milliseconds and the zone offset, in the form
            // yyyy-MM-ddTHH:mm:ss.SSS followed by the offset.
            val formatted = ISODateTimeFormat.dateTime().print(date)
            return formatted
        }

        fun fromRFC3339String(string: String): DateTime {
            // Accepts the ISO forms the Joda parser allows and throws on anything else.
            val parsed = ISODateTimeFormat.dateTimeParser().parseDateTime(string)
            return parsed
        }
    }
}
