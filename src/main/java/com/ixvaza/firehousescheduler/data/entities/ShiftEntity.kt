package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.delegates.MonitoredForeignKey
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.delegates.MonitoredRelationship
import com.lorribex.fluid.relationships.ManyToOne
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity

@Table(name = "shifts")
class ShiftEntity : SyncableEntity() {
    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    companion object {
        /**
         * Relationships are listed by property name; the foreign-key ids shiftTypeId and workDayId
         * are not listed as fields.
         */
        val SERIALIZATION_INFO: SerializationInfo = BaseEntity.SerializationInfo()
                .addField("displayOrder")
                .addField("lastUpdatedDate")
                .addField("uuid")
                .addRelationship("shiftType")
                .addRelationship("workDay")

        val SYNCABLE_ENTITY_TYPE = "shift"
    }

    override val serializationInfo: SerializationInfo
        get() = SERIALIZATION_INFO

    var displayOrder: Int by MonitoredProperty(0)
    val shiftType: ManyToOne<ShiftTypeEntity> by MonitoredRelationship(ManyToOne(ShiftTypeEntity::class, this, "shifts", "shiftTypeId"))
    val workDay: ManyToOne<WorkDayEntity> by MonitoredRelationship(ManyToOne(WorkDayEntity::class, this, "shifts", "workDayId"))
    /**
     * Declared after shiftType because the delegate receives that relationship at construction;
     * moving it above would pass a relationship not yet initialised.
     */
    var shiftTypeId: Long? by MonitoredForeignKey(null, shiftType)
    var workDayId: Long? by MonitoredForeignKey(null, workDay)
}
