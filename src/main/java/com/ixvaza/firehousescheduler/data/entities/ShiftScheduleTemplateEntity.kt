/*
 * Maps a row of shift_schedule_templates to a plain BaseEntity with a server id, code, name and
 * two flags. Every property is monitored and has a default. Unlike the shift entities, it extends
 * BaseEntity rather than SyncableEntity and declares no relationships.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity

@Table(name = "shift_schedule_templates")
class ShiftScheduleTemplateEntity : BaseEntity() {
    @Field var serverId: Long? by MonitoredProperty(null)
    @Field var code: String? by MonitoredProperty(null)
    @Field var name: String? by MonitoredProperty(null)
    @Field("boolean") var wasCreatedBySelf: Boolean by MonitoredProperty(false)
    @Field("boolean") var wasDeleted: Boolean by MonitoredProperty(false)
}
