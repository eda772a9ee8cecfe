/*
 * Maps a row of the work_days table to a syncable entity that holds an ordering value, a link to
 * its parent shift schedule, its child shifts and one linked synced event. The companion object
 * holds serialization metadata and a sync type tag, which the two overriding getters return, so
 * every instance shares them.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.annotations.ForeignKey
import com.lorribex.fluid.annotations.Relationship
import com.lorribex.fluid.delegates.MonitoredForeignKey
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.delegates.MonitoredRelationship
import com.lorribex.fluid.relationships.BelongsTo
import com.lorribex.fluid.relationships.ManyToOne
import com.lorribex.fluid.relationships.OneToMany
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity

@Table(name = "work_days")
class WorkDayEntity : SyncableEntity() {
    @Field var displayOrder: Int by MonitoredProperty(0)
    /**
     * The relationship is declared before shiftScheduleId because Kotlin initializes properties in
     * declaration order, and that foreign key's delegate reads shiftSchedule.
     */
    @Relationship("workDays") val shiftSchedule: ManyToOne<ShiftScheduleEntity> by MonitoredRelationship(ManyToOne(ShiftScheduleEntity::class, this, "workDays", "shiftScheduleId"))
    @Relationship("workDay") val shifts: OneToMany<ShiftEntity> by MonitoredRelationship(OneToMany(ShiftEntity::class, this, "workDay", "workDayId"))
    /**
     * The query builder is built once on first access and then reused, and it sorts shifts by
     * their displayOrder field.
     */
    val orderedShifts: EntityQueryBuilder<ShiftEntity> by lazy { shifts.select().orderBy("displayOrder") }
    @Relationship("workDay") val syncedEvent: BelongsTo<SyncedEventEntity> by MonitoredRelationship(BelongsTo(SyncedEventEntity::class, this, "workDay", "workDayId", "id"))

    /**
     * The id is passed to its delegate together with the shiftSchedule relationship, so the
     * delegate can see that relationship.
     */
    @ForeignKey var shiftScheduleId: Long? by MonitoredForeignKey(null, shiftSchedule)

    companion object {
        // Only displayOrder, lastUpdatedDate, uuid and the shiftSchedule relationship are listed.
        // The shifts, syncedEvent and shiftScheduleId members are left out.
        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
            .addField("displayOrder")
            .addField("lastUpdatedDate")
            .addField("uuid")
            .addRelationship("shiftSchedule")

        val SYNCABLE_ENTITY_TYPE = "work_day"
    }

    override val syncableEntityType: String get() {
        return SYNCABLE_ENTITY_TYPE
    }

    override val serializationInfo: SerializationInfo get() {
        return SERIALIZATION_INFO
    }
}
