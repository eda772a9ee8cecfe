/*
 * Calendar-edit callbacks: choosing a template pattern with a start date or a custom shift count,
 * save and delete clicks naming the fragment, and tapping a shift schedule.
 */
package com.ixvaza.firehousescheduler.activities

import org.joda.time.DateTime

interface CalendarEditInteractionInterface {
    fun onSelectedShiftScheduleTemplate(pattern: String, shiftTypeData: String?, startDate: DateTime)
    fun onSelectedShiftScheduleCustom(numberOfShifts: Int)
    fun onDeleteClicked(fragment: CalendarEditFragmentInterface)
    fun onSaveClicked(fragment: CalendarEditFragmentInterface)
    fun onShiftScheduleClicked(shiftScheduleProxy: CalendarEditActivity.ShiftScheduleProxy)
}
