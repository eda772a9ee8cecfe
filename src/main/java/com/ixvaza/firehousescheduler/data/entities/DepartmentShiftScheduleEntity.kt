package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import org.joda.time.DateTime

/**
 * Rows map to the department_shift_schedules table; every field but wasDeleted starts null.
 */
@Table(name = "department_shift_schedules")
class DepartmentShiftScheduleEntity : BaseEntity() {
    var departmentName: String? by MonitoredProperty(null)
    var location: String? by MonitoredProperty(null)
    var serverId: Long? by MonitoredProperty(null)
    var shiftPattern: String? by MonitoredProperty(null)
    var shiftTypeData: String? by MonitoredProperty(null)
    var startDate: DateTime? by MonitoredProperty(null)
    var type: String? by MonitoredProperty(null)
    /**
     * The only non-nullable field, so it reads false until set.
     */
    var wasDeleted: Boolean by MonitoredProperty(false)
}
