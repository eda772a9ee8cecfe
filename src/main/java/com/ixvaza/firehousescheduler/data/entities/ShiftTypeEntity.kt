package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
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
         * The shifts relationship is not listed here, only calendar. The field names must match
         * the property names exactly.
         */
        val SERIALIZATION_INFO: BaseEntity.SerializationInfo? = BaseEntity.SerializationInfo().addField("hexColor").addField("name").addField("lastUpdatedDate").addField("uuid").addRelationship("calendar")
    }

    override fun getSyncableEntityType(): String?
    {
        return SYNCABLE_ENTITY_TYPE
    }

    // fields
    var hexColor: String? by MonitoredProperty(null)
    var name: String? by MonitoredProperty(null)

    // relationships
    val calendar   : ManyToOne<CalendarEntity>   by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "shiftTypes", "calendarId"))
    val shifts     : OneToMany<ShiftEntity> by MonitoredRelationship(OneToMany(ShiftEntity::class, this, "shiftType", "shiftTypeId"))

    // Foreign Keys
    var calendarId : Long?            by MonitoredForeignKey(null, calendar)

    // Derived Properties
    val normalizedName : String? get() {
        // Only "2"/"B", "3"/"C" and "4"/"D" map to B, C and D. Every other value, including null,
        // lowercase letters or "1", falls back to "A". For example, "3" gives "C" and null gives
        // "A", so this never returns null.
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

    override fun getSerializationInfo(): SerializationInfo? {
        return SERIALIZATION_INFO
    }

}
