/*
 * Defines a stored, syncable calendar event whose columns are tracked by monitored property
 * delegates. It links many-to-one to a calendar, a contact and an event type, and to a
 * synced-event record through the eventId key. The recurrence rule is kept as a JSON string in
 * recurrenceObject and exposed as a parsed object by a computed property. Every save stamps the
 * current time into lastSavedDate. A shared serialization description lists the fields and
 * relationships that go to JSON, with two custom serializers for the end date and the recurrence
 * text.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.google.gson.JsonObject
import com.lorribex.fluid.Entity
import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field as DbField
import com.lorribex.fluid.annotations.ForeignKey
import com.lorribex.fluid.annotations.Relationship
import com.lorribex.fluid.delegates.MonitoredForeignKey
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.delegates.MonitoredRelationship
import com.lorribex.fluid.relationships.BelongsTo
import com.lorribex.fluid.relationships.ManyToOne
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.BaseEntity.SerializationInfo
import com.ixvaza.firehousescheduler.data.BaseEntity.SerializationInfo.Field
import com.ixvaza.firehousescheduler.data.BaseEntity.SerializationInfo.Serializer
import com.ixvaza.firehousescheduler.data.SyncableEntity
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import org.joda.time.DateTime

@Table(name = "events")
class EventEntity : SyncableEntity() {

    override val syncableEntityType: String get() = SYNCABLE_ENTITY_TYPE

    @DbField var alert by MonitoredProperty<Double?>(null)
    @DbField var alert2 by MonitoredProperty<Double?>(null)
    @DbField("boolean") var allDay by MonitoredProperty(false)
    @DbField("datetime") var startDate by MonitoredProperty<DateTime?>(null)
    @DbField("datetime") var endDate by MonitoredProperty<DateTime?>(null)
    @DbField var hours by MonitoredProperty<Double?>(null)
    @DbField("boolean") var isTimeLost by MonitoredProperty(false)
    @DbField var notes by MonitoredProperty<String?>(null)
    @DbField var recurrenceObject by MonitoredProperty<String?>(null)
    @DbField var title by MonitoredProperty<String?>(null)
    @DbField("datetime") var lastSavedDate by MonitoredProperty<DateTime?>(null)

    @Relationship("events") val calendar by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "events", "calendarId"))
    @Relationship("events") val contact by MonitoredRelationship(ManyToOne(ContactEntity::class, this, "events", "contactId"))
    @Relationship("events") val eventType by MonitoredRelationship(ManyToOne(EventTypeEntity::class, this, "events", "eventTypeId"))
    @Relationship("event") val syncedEvent by MonitoredRelationship(BelongsTo(SyncedEventEntity::class, this, "event", "eventId", "id"))

    @ForeignKey var calendarId by MonitoredForeignKey(null, calendar)
    @ForeignKey var contactId by MonitoredForeignKey(null, contact)
    @ForeignKey var eventTypeId by MonitoredForeignKey(null, eventType)

    /**
     * The rule is parsed from the stored string on every read. Assigning a rule writes its JSON
     * form back, and assigning null clears the string.
     */
    var recurrenceRule: SchedulerEventRecurrenceRule?
        get() {
            return recurrenceObject?.let { it -> SchedulerEventRecurrenceRule.fromJsonRepresentation(it) }
        }
        set(value) {
            recurrenceObject = value?.toJson()
        }

    /**
     * This is true both when the rule has no end and when there is no rule at all, so an event
     * that does not repeat also reports true.
     */
    val doesRepeatForever: Boolean get() = recurrenceRule?.recurrenceEnd == null

    /**
     * Only a rule titled exactly "Custom Days" yields its interval. Any other rule, or no rule,
     * yields null.
     */
    val customDays: Int? get() = if (recurrenceRule?.title == "Custom Days") { recurrenceRule?.interval } else { null }

    /**
     * The base hook runs first, and the stamp is then set for every save type, so it replaces any
     * lastSavedDate assigned before saving.
     */
    override fun onBeforeSave(saveType: Entity.SaveType) {
        super.onBeforeSave(saveType)
        lastSavedDate = DateTime()
    }

    override val serializationInfo: SerializationInfo get() = EventEntity.SERIALIZATION_INFO

    /**
     * Output writes the end date as it is. Input may push it to the end of its day.
     */
    class EndDateSerializer : Serializer() {

        override fun serialize(field: Field, outData: JsonObject, entity: BaseEntity, propertyValue: Any?) {
            Util.putSafeJson(outData, field.safeAlias, propertyValue)
        }

        override fun unserialize(field: Field, inData: JsonObject, entity: BaseEntity, jsonValue: String?) {
            val event = entity as EventEntity
            event.endDate = Util.getSafeJsonDateTime(inData, field.safeAlias)

            // All-day events run until the end of their last day
            if (Util.getSafeJsonBoolean(inData, EventEntity::allDay.name, false)) {
                event.endDate = event.endDate?.let { DateUtils.endOfDay(it) }
            }
        }
    }

    class RecurrenceObjectSerializer : Serializer() {

        override fun serialize(field: Field, outData: JsonObject, entity: BaseEntity, propertyValue: Any?) {
            Util.putSafeJson(outData, field.safeAlias, propertyValue)
        }

        /**
         * The text is parsed into a rule and then stored again through the recurrenceRule setter,
         * so the saved string is the rule's own JSON form rather than the raw input.
         */
        override fun unserialize(field: Field, inData: JsonObject, entity: BaseEntity, jsonValue: String?) {
            val event = entity as EventEntity
            val recurrenceRuleString = Util.getSafeJsonString(inData, field.safeAlias)

            // A missing or null key leaves the existing recurrenceObject untouched instead of
            // clearing it.
            if (recurrenceRuleString != null) {
                event.recurrenceRule = SchedulerEventRecurrenceRule.fromJsonRepresentation(recurrenceRuleString)
            }
        }
    }

    companion object {

        /**
         * The names here are the keys used for JSON. "lastUpdatedDate" is given as a literal
         * because it is not a property declared in this class. lastSavedDate and the three foreign
         * key ids are not listed, and the relationships are registered separately.
         */
        val SERIALIZATION_INFO = SerializationInfo()
                .addField(EventEntity::alert.name)
                .addField(EventEntity::alert2.name)
                .addField(EventEntity::allDay.name)
                .addField(EventEntity::endDate.name, null, EndDateSerializer())
                .addField(EventEntity::hours.name)
                .addField(EventEntity::isTimeLost.name)
                .addField("lastUpdatedDate")
                .addField(EventEntity::notes.name)
                .addField(EventEntity::startDate.name)
                .addField(EventEntity::title.name)
                .addField(EventEntity::uuid.name)
                .addField(EventEntity::recurrenceObject.name, null, RecurrenceObjectSerializer())
                .addRelationship(EventEntity::calendar.name)
                .addRelationship(EventEntity::contact.name)
                .addRelationship(EventEntity::eventType.name)

        /**
         * The values are seconds before the event. For example, "5 minutes before" is 60 × 5 = 300
         * and "1 day before" is 60 × 60 × 24 = 86400. "None" maps to null, which matches the null
         * default of alert and alert2. The list is built on first access.
         */
        val alertOptions by lazy {
            listOf(
                    AlertOption("None", null),
                    AlertOption("At time of event", 0.0),
                    AlertOption("5 minutes before", 60.0 * 5.0),
                    AlertOption("15 minutes before", 60.0 * 15.0),
                    AlertOption("30 minutes before", 60.0 * 30.0),
                    AlertOption("1 hour before", 60.0 * 60.0),
                    AlertOption("2 hours before", 60.0 * 60.0 * 2.0),
                    AlertOption("1 day before", 60.0 * 60.0 * 24.0),
                    AlertOption("2 days before", 60.0 * 60.0 * 24.0 * 2.0),
                    AlertOption("7 days before", 60.0 * 60.0 * 24.0 * 7.0),
                    AlertOption("30 days before", 60.0 * 60.0 * 24.0 * 30.0)
            )
        }

        /**
         * Returned by syncableEntityType to identify this entity in sync.
         */
        val SYNCABLE_ENTITY_TYPE = "event"

        class AlertOption(var title: String, var value: Double?)
    }
}
