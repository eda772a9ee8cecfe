/*
 * Maps rows of the department_shift_schedules table to schedule records holding a department name,
 * location, shift pattern, shift type data, start date, type and server ID, each stored through a
 * MonitoredProperty delegate.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import org.joda.time.DateTime

@Table(name = "department_shift_schedules")
class DepartmentShiftScheduleEntity : BaseEntity() {
    @Field var departmentName: String? by MonitoredProperty(null)
    @Field var location: String? by MonitoredProperty(null)
    @Field var serverId: Long? by MonitoredProperty(null)
    @Field var shiftPattern: String? by MonitoredProperty(null)
    @Field var shiftTypeData: String? by MonitoredProperty(null)
    @Field("datetime") var startDate: DateTime? by MonitoredProperty(null)
    @Field var type: String? by MonitoredProperty(null)
    /**
     * Unlike every other field here, this is non-nullable and starts at false, so a new schedule
     * reads as not deleted until this is set.
     */
    @Field("boolean") var wasDeleted: Boolean by MonitoredProperty(false)
}
