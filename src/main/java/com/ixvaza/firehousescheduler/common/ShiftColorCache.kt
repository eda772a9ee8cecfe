/*
 * Caches schedule, work-day, shift and shift-type lists in one app-wide object. Each getter keys a
 * map by the owner's id string and loads the entity relation only on the first request. Entries
 * stay until clear() runs, so later data changes show up only after clearing.
 */
package com.ixvaza.firehousescheduler.common

import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity

object ShiftColorCache {
    private val cachedShiftSchedules: HashMap<String, List<ShiftScheduleEntity>> = HashMap<String, List<ShiftScheduleEntity>>()
    private val cachedWorkDays: HashMap<String, List<WorkDayEntity>> = HashMap<String, List<WorkDayEntity>>()
    private val cachedShifts: HashMap<String, List<ShiftEntity>> = HashMap<String, List<ShiftEntity>>()
    private val cachedShiftTypes: HashMap<String, List<ShiftTypeEntity>> = HashMap<String, List<ShiftTypeEntity>>()

    /**
     * Empties all four maps together, so every getter reloads from its entity afterward.
     */
    fun clear() {
        cachedShiftSchedules.clear()
        cachedWorkDays.clear()
        cachedShifts.clear()
        cachedShiftTypes.clear()
    }

    fun getShiftSchedules(calendar: CalendarEntity) : List<ShiftScheduleEntity> {
        // The !! throws for a calendar without an id. Shift types live in their own map, so the
        // same calendar key does not collide.
        return cachedShiftSchedules.getOrPut(calendar.id!!.toString()) {
            calendar.orderedShiftSchedules.all()
        }
    }

    fun getWorkDays(shiftSchedule: ShiftScheduleEntity) : List<WorkDayEntity> {
        return cachedWorkDays.getOrPut(shiftSchedule.id.toString()) {
            shiftSchedule.orderedWorkDays.all()
        }
    }

    fun getShifts(workDay: WorkDayEntity) : List<ShiftEntity> {
        return cachedShifts.getOrPut(workDay.id!!.toString()) {
            workDay.orderedShifts.all()
        }
    }

    fun getShiftTypes(calendar: CalendarEntity) : List<ShiftTypeEntity> {
        return cachedShiftTypes.getOrPut(calendar.id!!.toString()) {
            calendar.shiftTypes.all()
        }
    }
}
