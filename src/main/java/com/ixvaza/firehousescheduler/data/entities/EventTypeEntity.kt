/*
 * Defines the persisted event type record, stored in the event_types table, that belongs to one
 * calendar and owns many events. Each property goes through a monitored delegate, and the
 * companion's serialization list names which fields and relationships are exported for syncing.
 * The calendar relationship and the calendarId foreign key are both wired to the same ManyToOne
 * object, so they describe one link. resetAccrualFieldsForAccrualVariant is the one routine that
 * changes several accrual fields together, returning them to their defaults when the accrual
 * variant changes.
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

@Table(name = "event_types")
class EventTypeEntity : SyncableEntity() {

    companion object {
        /**
         * Returned by syncableEntityType, so every instance reports this same type tag.
         */
        val SYNCABLE_ENTITY_TYPE = "event_type"

        /**
         * Built once and shared by all instances. Names are plain strings that must match the
         * property names below. The events relationship and calendarId are not in this list.
         */
        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
            .addField("abbreviation")
            .addField("accrualVariant")
            .addField("accrualPeriod")
            .addField("hexBackgroundColor")
            .addField("hexColor")
            .addField("hexNegativeBackgroundColor")
            .addField("hexPositiveBackgroundColor")
            .addField("name")
            .addField("statsUnit")
            .addField("timeEarnedStatsText")
            .addField("timeEarnedText")
            .addField("timeUsedStatsText")
            .addField("timeUsedText")
            .addField("allowTimeEarnedEvents")
            .addField("hasStatistics")
            .addField("hasTarget")
            .addField("isEnabled")
            .addField("isSystemType")
            .addField("isTimeEarnedDefault")
            .addField("trackHoursOnly")
            .addField("useAbbreviation")
            .addField("useBackgroundColor")
            .addField("useNegativeBackgroundColor")
            .addField("usePositiveBackgroundColor")
            .addField("timeCarriedOver")
            .addField("accrualStartDate")
            .addField("timeAccruedPerPeriod")
            .addField("lastUpdatedDate")
            .addField("uuid")
            .addRelationship("calendar")
    }

    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    /**
     * Just mirrors name, so it is null whenever name has not been set.
     */
    val displayTitle: String?
        get() = name

    @Field var abbreviation: String? by MonitoredProperty(null)

    @Field("accrualPeriod") var accrualPeriod: AccrualPeriod? by MonitoredProperty(null)

    /**
     * The default is taken when the entity is built: an entity created during year Y starts at
     * Y-01-01 01:01 in the default time zone.
     */
    @Field("datetime") var accrualStartDate: DateTime by MonitoredProperty(DateTime(DateTime.now().year, 1, 1, 1, 1))

    @Field("accrualVariant") var accrualVariant: AccrualVariant? by MonitoredProperty(null)

    @Field("boolean") var allowTimeEarnedEvents: Boolean by MonitoredProperty(true)

    @Field("boolean") var hasStatistics: Boolean by MonitoredProperty(false)

    @Field("boolean") var hasTarget: Boolean by MonitoredProperty(false)

    /**
     * Colors are six hex digits with no leading marker; the three background defaults are
     * identical.
     */
    @Field var hexBackgroundColor: String by MonitoredProperty("444444")

    @Field var hexColor: String by MonitoredProperty("7F7F7F")

    @Field var hexNegativeBackgroundColor: String by MonitoredProperty("444444")

    @Field var hexPositiveBackgroundColor: String by MonitoredProperty("444444")

    @Field("boolean") var isEnabled: Boolean by MonitoredProperty(true)

    @Field("boolean") var isSystemType: Boolean by MonitoredProperty(false)

    @Field("boolean") var isTimeEarnedDefault: Boolean by MonitoredProperty(true)

    @Field var name: String? by MonitoredProperty(null)

    @Field("statUnit") var statsUnit: StatUnit by MonitoredProperty(StatUnit.Hours)

    @Field var timeAccruedPerPeriod: Double? by MonitoredProperty(null)

    @Field var timeCarriedOver: Double? by MonitoredProperty(null)

    @Field var timeEarnedStatsText: String? by MonitoredProperty(null)

    @Field var timeEarnedText: String? by MonitoredProperty(null)

    @Field var timeUsedStatsText: String? by MonitoredProperty(null)

    @Field var timeUsedText: String? by MonitoredProperty(null)

    @Field("boolean") var trackHoursOnly: Boolean by MonitoredProperty(false)

    @Field("boolean") var useAbbreviation: Boolean by MonitoredProperty(false)

    @Field("boolean") var useBackgroundColor: Boolean by MonitoredProperty(false)

    @Field("boolean") var useNegativeBackgroundColor: Boolean by MonitoredProperty(false)

    @Field("boolean") var usePositiveBackgroundColor: Boolean by MonitoredProperty(false)

    //region Relationships
    @Relationship("eventTypes") val calendar: ManyToOne<CalendarEntity> by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "eventTypes", "calendarId"))

    /**
     * Inverse side of EventEntity's eventType, joined through the eventTypeId column on the event
     * rows.
     */
    @Relationship("eventType") val events: OneToMany<EventEntity> by MonitoredRelationship(OneToMany(EventEntity::class, this, "eventType", "eventTypeId"))

    //endregion

    //region Foreign Keys
    @ForeignKey var calendarId: Long? by MonitoredForeignKey(null, calendar)
    //endregion

    override val serializationInfo: BaseEntity.SerializationInfo
        get() = SERIALIZATION_INFO

    /**
     * Sets the new variant, then puts every accrual field back to its default, so no value left
     * from the old variant survives. The variant is assigned first because the check below reads
     * the property. For example, Totals or null leaves hasTarget false, while Contact turns it on.
     */
    fun resetAccrualFieldsForAccrualVariant(variant: AccrualVariant?) {

        accrualVariant = variant
        accrualPeriod = null
        // Same expression as the property default, so a reset entity matches a new one.
        accrualStartDate = DateTime(DateTime.now().year, 1, 1, 1, 1)
        timeAccruedPerPeriod = null
        timeCarriedOver = null
        hasTarget = false

        if (accrualVariant == AccrualVariant.Contact)
            hasTarget = true
    }

    //region Type Definements
    enum class AccrualPeriod private constructor(val value: String) {
        /**
         * The string value is the stored form of each period.
         */
        Weekly("weekly"), BiWeekly("biweekly"), Monthly("monthly"), Annually("annually")
    }

    enum class AccrualVariant private constructor(val value: Int) {
        /**
         * Integer codes 1 to 4 identify each variant; only Contact changes hasTarget in the reset
         * above.
         */
        Totals(1), Periodically(2), Event(3), Contact(4)
    }

    enum class StatUnit private constructor(val value: String) {
        /**
         * Hours is the default unit for statsUnit.
         */
        Days("days"), Hours("hours")
    }
    //endregion
}
