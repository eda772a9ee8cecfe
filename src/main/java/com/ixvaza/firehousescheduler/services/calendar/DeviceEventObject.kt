/*
 * Mutable device event whose lateinit fields must be assigned before they are read; subtitle is
 * always empty and calendar is narrowed to DeviceCalendarObject.
 */
package com.ixvaza.firehousescheduler.services.calendar

import org.joda.time.DateTime

class DeviceEventObject : EventObject {
    override val subtitle: String
        get() = ""

    override lateinit var eventId: String
    override lateinit var title: String
    override var color: Int = 0
    override lateinit var startDate: DateTime
    override lateinit var endDate: DateTime
    override var isAllDay: Boolean = false
    override lateinit var calendar: DeviceCalendarObject
}
