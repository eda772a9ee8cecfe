/*
 * Maps a row of shift_schedules to a schedule that belongs to one calendar, owns many work days
 * and is bounded by start and end date-times. The companion holds the shared sync type and
 * serialization list that the overriding getters return. calendarId is declared after calendar
 * because its delegate is built from that relationship, and Kotlin runs property initializers in
 * declaration order.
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
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity

import org.joda.time.DateTime

@Table(name = "shift_schedules")
class ShiftScheduleEntity : SyncableEntity() {
    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    /**
     * Computed from startDate on every read rather than stored, so it follows later changes to
     * startDate; the formatting is done by DateUtils.formatDate.
     */
    val displayTitle: String?
        get() = DateUtils.formatDate(startDate)

    companion object {
        // Created once with the class and returned by serializationInfo for every instance.
        val SERIALIZATION_INFO: SerializationInfo = BaseEntity.SerializationInfo()
                .addField("startDate")
                .addField("lastUpdatedDate")
                .addField("uuid")
                .addRelationship("calendar")

        val SYNCABLE_ENTITY_TYPE = "shift_schedule"
    }

    override val serializationInfo: SerializationInfo
        get() = SERIALIZATION_INFO

    /**
     * Stored with the "datetime" field type and null until set, like startDate.
     */
    @Field("datetime") var endDate: DateTime? by MonitoredProperty(null)
    @Field("datetime") var startDate: DateTime? by MonitoredProperty(null)
    @Relationship("shiftSchedules") val calendar: ManyToOne<CalendarEntity> by MonitoredRelationship(ManyToOne(CalendarEntity::class, this, "shiftSchedules", "calendarId"))
    /**
     * Passes the name "shiftSchedule" and the key "shiftScheduleId" to the OneToMany that targets
     * WorkDayEntity.
     */
    @Relationship("shiftSchedule") val workDays: OneToMany<WorkDayEntity> by MonitoredRelationship(OneToMany(WorkDayEntity::class, this, "shiftSchedule", "shiftScheduleId"))
    /**
     * Built from workDays sorted by displayOrder on first access; later reads return that same
     * object instead of building it again.
     */
    val orderedWorkDays by lazy {
        workDays.select().orderBy("displayOrder")
    }
    @ForeignKey var calendarId: Long? by MonitoredForeignKey(null, calendar)
}
