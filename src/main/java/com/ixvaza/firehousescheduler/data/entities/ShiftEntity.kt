/*
 * Maps a row of the shifts table to an entity that places one shift type on one work day, with
 * displayOrder giving its position. The companion fixes the sync type string and
 * SERIALIZATION_INFO, and the overriding getters return them, so every instance reports the same
 * values. Each foreign key id is declared after its relationship because its delegate is built
 * from that relationship object, and Kotlin runs property initializers in declaration order.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.annotations.ForeignKey
import com.lorribex.fluid.annotations.Relationship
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
         * Created once with the class and shared by all instances; it names three fields and the
         * shiftType and workDay relationships by string.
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

    @Field var displayOrder: Int by MonitoredProperty(0)
    /**
     * The ManyToOne receives this entity, the name "shifts" and the key "shiftTypeId", which is
     * the property declared further down.
     */
    @Relationship("shifts") val shiftType: ManyToOne<ShiftTypeEntity> by MonitoredRelationship(ManyToOne(ShiftTypeEntity::class, this, "shifts", "shiftTypeId"))
    @Relationship("shifts") val workDay: ManyToOne<WorkDayEntity> by MonitoredRelationship(ManyToOne(WorkDayEntity::class, this, "shifts", "workDayId"))
    @ForeignKey var shiftTypeId: Long? by MonitoredForeignKey(null, shiftType)
    @ForeignKey var workDayId: Long? by MonitoredForeignKey(null, workDay)
}
