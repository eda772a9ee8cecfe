/*
 * Stores one "synced_events" row, which pairs a string androidEventId with the calendar it belongs
 * to and with a local EventEntity, a WorkDayEntity, or both. Each relationship has a foreign key
 * whose delegate is bound to it. It extends BaseEntity rather than SyncableEntity, so it declares
 * no syncable type or serialization info of its own.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.annotations.ForeignKey
import com.lorribex.fluid.annotations.Relationship
import com.lorribex.fluid.delegates.MonitoredForeignKey
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.delegates.MonitoredRelationship
import com.lorribex.fluid.relationships.HasOne
import com.lorribex.fluid.relationships.ManyToOne
import com.ixvaza.firehousescheduler.data.BaseEntity

@Table(name="synced_events")
class SyncedEventEntity : BaseEntity()
{

    /**
     * This stays null until it is assigned.
     */
    @Field var androidEventId                        : String? by MonitoredProperty(null)

    /**
     * The calendar this synced event belongs to.
     */
    @Relationship("syncedEvents") val calendar    : ManyToOne<CalendarEntity>   by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "syncedEvents", "calendarId"))

    /**
     * The "local" event we've synced.
     */
    @Relationship("syncedEvent") val event        : HasOne<EventEntity>   by MonitoredRelationship(HasOne(EventEntity::class, this, "syncedEvent", "eventId"))

    /**
     * The "local" WorkDay we've synced.
     */
    @Relationship("syncedEvent") val workDay   : HasOne<WorkDayEntity>   by MonitoredRelationship(HasOne(WorkDayEntity::class, this, "syncedEvent", "workDayId"))

    /**
     * This key is bound to the calendar delegate, so the key and the relationship refer to the
     * same calendar row.
     */
    @ForeignKey var calendarId                      : Long? by MonitoredForeignKey(null, calendar)
    /**
     * Event and workDay both name "syncedEvent" as their inverse. Nothing here requires exactly
     * one of eventId or workDayId to be set, so both may be null at once.
     */
    @ForeignKey var eventId                        : Long? by MonitoredForeignKey(null, event)
    @ForeignKey var workDayId                      : Long? by MonitoredForeignKey(null, workDay)

}
