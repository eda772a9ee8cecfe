/*
 * Maps a continuing-education entry, made up of hours, a name and a type code, to the
 * "continuing_educations" table. The type code is a key into the companion's fixed map of codes to
 * readable names. typeName looks a code up in that map, and getTypeCodeForTypeName searches it the
 * other way. The map is built lazily on first use and shared by all instances.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity

@Table(name = "continuing_educations")
class ContinuingEducationEntity : SyncableEntity() {

    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    override val serializationInfo: BaseEntity.SerializationInfo
        get() = SERIALIZATION_INFO

    /**
     * This is null when typeCode is null or is not one of the map's keys.
     */
    val typeName: String?
        get() = types[typeCode]

    val displayTitle: String?
        get() = name

    @Field var hours: Double? by MonitoredProperty(null)

    @Field var name: String? by MonitoredProperty(null)

    @Field var typeCode: String? by MonitoredProperty(null)

    companion object {
        val SYNCABLE_ENTITY_TYPE = "continuing_education"

        val types: HashMap<String, String> by lazy {
            hashMapOf(
                "medical_emergency_mandatory" to "Medical Emergency Mandatory",
                "trauma_mandatory" to "Trauma Mandatory",
                "obstetrics_and_pediatric_mandatory" to "Obstetrics and Pediatric Mandatory",
                "airway_breathing_and_cardiology_mandatory" to "Airway Breathing and Cardiology Mandatory",
                "medical_emergency_flexible" to "Medical Emergency Flexible",
                "trauma_flexible" to "Trauma Flexible",
                "obstetrics_and_pediatric_flexible" to "Obstetrics and Pediatric Flexible",
                "airway_breathing_and_cardiology_flexible" to "Airway Breathing and Cardiology Flexible",
                "operational_tasks_flexible" to "Operational Tasks Flexible",
                "state_education" to "State Education"
            )
        }

        // Scans every entry for an exact, case-sensitive match on the readable name and returns
        // the matching code, or null if none matches. For example, "Trauma Flexible" gives
        // "trauma_flexible". All names in the map are distinct, so at most one code can match.
        fun getTypeCodeForTypeName(typeName: String): String? {
            val keys = types.filterValues { value -> value == typeName }

            return keys.keys.toList().firstOrNull()
        }

        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
            .addField("hours")
            .addField("name")
            .addField("typeCode")
            .addField("lastUpdatedDate")
            .addField("uuid")
    }
}
