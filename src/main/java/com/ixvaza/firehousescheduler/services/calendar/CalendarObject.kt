/*
 * Base calendar whose title, color and id default to empty or zero.
 */
package com.ixvaza.firehousescheduler.services.calendar

open class CalendarObject {
    open val title: String
        get() = ""

    open val color: Int
        get() = 0

    open val calendarId: String
        get() = ""
}
