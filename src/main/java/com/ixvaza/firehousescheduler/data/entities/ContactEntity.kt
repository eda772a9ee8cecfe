/*
 * Maps a contact to the "contacts" table and links it to one calendar and to many events. The
 * calendarId foreign key is built from the calendar relationship, which ties the declaration order
 * of the two. The serialization layout covers name, lastUpdatedDate, uuid and the calendar
 * relationship, and leaves out deletedDate and serverId.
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
import org.joda.time.DateTime

@Table(name = "contacts")
class ContactEntity : SyncableEntity() {

    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    override val serializationInfo: BaseEntity.SerializationInfo
        get() = SERIALIZATION_INFO

    @Field var name: String? by MonitoredProperty(null)

    @Field("datetime") var deletedDate: DateTime? by MonitoredProperty(null)

    @Field var serverId: Long? by MonitoredProperty(null)

    /**
     * The relationship is built with this instance and the names "contacts" and "calendarId".
     * These match the annotation and the foreign-key property declared below.
     */
    @Relationship("contacts") val calendar: ManyToOne<CalendarEntity> by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "contacts", "calendarId"))

    @Relationship("contact") val events: OneToMany<EventEntity> by MonitoredRelationship(OneToMany(EventEntity::class, this, "contact", "contactId"))

    /**
     * This must stay below calendar. Kotlin initializes properties in declaration order, and this
     * delegate is constructed from the calendar relationship, which would not yet be set up if the
     * order were swapped.
     */
    @ForeignKey var calendarId: Long? by MonitoredForeignKey(null, calendar)

    val displayTitle: String?
        get() = name

    companion object {
        val SYNCABLE_ENTITY_TYPE = "contact"

        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
            .addField("name")
            .addField("lastUpdatedDate")
            .addField("uuid")
            .addRelationship("calendar")
    }
}
