/*
 * Device calendar holder that is filled field by field; its lateinit fields throw if read before
 * they are assigned, and title returns displayName.
 */
package com.ixvaza.firehousescheduler.services.calendar

class DeviceCalendarObject : CalendarObject() {
    override val title: String
        get() = displayName
    var isWriteable: Boolean = false
    lateinit var ownerName: String
    override lateinit var calendarId: String
    override var color: Int = 0
    lateinit var displayName: String
    lateinit var accountName: String
}
