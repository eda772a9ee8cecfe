/*
 * Maps a row of the "shift_types" table to a syncable entity that holds a display color and a
 * name. Each shift type belongs to one calendar through the calendar relationship and owns many
 * shifts through the shifts relationship. The calendarId foreign key is bound to the calendar
 * relationship delegate. Serialization uses one shared field list kept in the companion object.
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
import com.lorribex.fluid.relationships.OneToMany
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity

@Table(name="shift_types")
class ShiftTypeEntity : SyncableEntity()
{
    companion object {
        val SYNCABLE_ENTITY_TYPE: String = "shift_type"
        /**
         * The list serializes hexColor, name, lastUpdatedDate, uuid and the calendar relationship,
         * but not shifts or calendarId.
         */
        val SERIALIZATION_INFO: BaseEntity.SerializationInfo = BaseEntity.SerializationInfo().addField("hexColor").addField("name").addField("lastUpdatedDate").addField("uuid").addRelationship("calendar")
    }

    override val syncableEntityType: String get()
    {
        return SYNCABLE_ENTITY_TYPE
    }

    // fields
    @Field var hexColor: String? by MonitoredProperty(null)
    @Field var name: String? by MonitoredProperty(null)

    // relationships
    @Relationship("shiftTypes") val calendar   : ManyToOne<CalendarEntity>   by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "shiftTypes", "calendarId"))
    /**
     * "shiftType" is the inverse property on ShiftEntity, and shiftTypeId is the key column on
     * that side.
     */
    @Relationship("shiftType") val shifts     : OneToMany<ShiftEntity> by MonitoredRelationship(OneToMany(ShiftEntity::class, this, "shiftType", "shiftTypeId"))

    // Foreign Keys
    @ForeignKey var calendarId : Long?            by MonitoredForeignKey(null, calendar)

    // Derived Properties
    val normalizedName : String? get() {
        // This never returns null despite its type. For example, "3" or "C" gives "C", while null,
        // "1", "A" or any other value gives "A".
        return when (name) {
            "2","B" -> "B"
            "3","C" -> "C"
            "4","D" -> "D"
            else -> "A"
        }
    }

    // methods
    val displayTitle: String? get() {
        return name
    }

    override val serializationInfo: SerializationInfo get() {
        return SERIALIZATION_INFO
    }

}
