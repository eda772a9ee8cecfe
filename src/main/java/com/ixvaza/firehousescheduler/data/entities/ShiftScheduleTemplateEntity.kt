package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity

@Table(name = "shift_schedule_templates")
class ShiftScheduleTemplateEntity : BaseEntity() {
    var serverId: Long? by MonitoredProperty(null)
    var code: String? by MonitoredProperty(null)
    var name: String? by MonitoredProperty(null)
    var wasCreatedBySelf: Boolean by MonitoredProperty(false)
    var wasDeleted: Boolean by MonitoredProperty(false)
}
