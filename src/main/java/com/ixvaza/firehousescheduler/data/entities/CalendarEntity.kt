/*
 * Persists a calendar as a syncable record holding its display colors, sync settings and
 * one-to-many links to its contacts, events, event types, shift schedules, shift types and synced
 * events, all joined on calendarId. Each save stamps lastSavedDate. getShiftScheduleColorsForDate
 * reads cached schedules, work days, shifts and shift types from ShiftColorCache. It picks the
 * schedule covering a date, finds that date's position in the schedule's repeating work-day cycle,
 * and returns one color per shift on that day, falling back to the off-shift color.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.annotations.Relationship
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.delegates.MonitoredRelationship
import com.lorribex.fluid.querybuilder.components.or
import com.lorribex.fluid.relationships.OneToMany
import com.ixvaza.firehousescheduler.common.DateUtils.Companion.beginningOfDay
import com.ixvaza.firehousescheduler.common.DateUtils.Companion.endOfDay
import com.ixvaza.firehousescheduler.common.ShiftColorCache
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity
import org.joda.time.DateTime
import org.joda.time.Days

@Table(name = "calendars")
class CalendarEntity : SyncableEntity() {

    companion object {
        /**
         * Field names written when this entity is serialized; one shared instance is returned by
         * serializationInfo for every calendar.
         */
        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
                .addField("hexColor")
                .addField("offShiftHexColor")
                .addField("lastUpdatedDate")
                .addField("uuid")
                .addField("title")
                .addField("syncShiftSchedule")

        /**
         * Returned by syncableEntityType to identify calendars to the sync layer.
         */
        val SYNCABLE_ENTITY_TYPE = "calendar"
    }

    override val syncableEntityType: String get() {
        return SYNCABLE_ENTITY_TYPE
    }

    @Field var title: String? by MonitoredProperty(null)
    @Field var hexColor: String? by MonitoredProperty("0000FF")
    /**
     * The off-shift default is the same gray value that getShiftScheduleColorsForDate falls back
     * to when offShiftHexColor cannot be parsed.
     */
    @Field var offShiftHexColor: String? by MonitoredProperty(Util.hexStringFromColor(0xFFCCCCCC.toInt()))
    @Field("datetime") var lastCalendarSyncDate: DateTime? by MonitoredProperty(null)
    @Field var syncAndroidCalendarId: String? by MonitoredProperty(null)
    @Field("boolean") var syncShiftSchedule: Boolean by MonitoredProperty(true)
    @Field("datetime") var lastSavedDate: DateTime? by MonitoredProperty(null)

    /**
     * Each relationship loads child entities whose calendarId column matches this calendar's id.
     */
    @Relationship("calendar") val contacts: OneToMany<ContactEntity> by MonitoredRelationship(OneToMany(ContactEntity::class, this, "calendar", "calendarId"))

    @Relationship("calendar") val events: OneToMany<EventEntity> by MonitoredRelationship(OneToMany(EventEntity::class, this, "calendar", "calendarId"))

    @Relationship("calendar") val eventTypes: OneToMany<EventTypeEntity> by MonitoredRelationship(OneToMany(EventTypeEntity::class, this, "calendar", "calendarId"))

    @Relationship("calendar") val shiftSchedules: OneToMany<ShiftScheduleEntity> by MonitoredRelationship(OneToMany(ShiftScheduleEntity::class, this, "calendar", "calendarId"))

    @Relationship("calendar") val shiftTypes: OneToMany<ShiftTypeEntity> by MonitoredRelationship(OneToMany(ShiftTypeEntity::class, this, "calendar", "calendarId"))

    @Relationship("calendar") val syncedEvents: OneToMany<SyncedEventEntity> by MonitoredRelationship(OneToMany(SyncedEventEntity::class, this, "calendar", "calendarId"))

    override fun onBeforeSave(saveType: Entity.SaveType) {
        super.onBeforeSave(saveType)
        // Runs after the superclass hook and for every save type, so any save refreshes the
        // timestamp.
        this.lastSavedDate = DateTime()
    }

    /**
     * Built lazily, so each instance creates its query builder once, on first access.
     */
    val orderedShiftSchedules: EntityQueryBuilder<ShiftScheduleEntity> by lazy { shiftSchedules.select().orderBy("startDate") }
    val orderedShiftTypes: EntityQueryBuilder<ShiftTypeEntity> by lazy { shiftTypes.select().orderBy("name") }
    /**
     * Accessing id with !! throws if the calendar has not been saved yet.
     */
    fun getAllEventTypes(includeDisabled: Boolean = true, includeEventTypeId: Long = 0) : List<EventTypeEntity> {
        return if (includeDisabled) {
            EntityQueryBuilder(EventTypeEntity::class).where("calendarId", this.id!!.toString()).all()
        } else {
            // Keeps enabled types plus the type whose id is includeEventTypeId, so an already
            // chosen disabled type still appears; the default 0 adds nothing extra.
            EntityQueryBuilder(EventTypeEntity::class).where("calendarId", this.id!!.toString())
                    .where(or().where("isEnabled", "1").where("id", includeEventTypeId.toString())).all()
        }
    }

    fun getShiftScheduleColorsForDate(date: DateTime) : List<Int> {
        val date = beginningOfDay(date)
        var colors = mutableListOf<Int>()
        var schedule : ShiftScheduleEntity? = null
        // Start with the first schedule, then take any later one whose range covers the date
        for (loopSchedule in ShiftColorCache.getShiftSchedules(this)){
            val startDate = DateTime(loopSchedule.startDate).withTimeAtStartOfDay()
            val endDate = loopSchedule.endDate?.let { endOfDay(DateTime(it)) }
            if (schedule == null) {
                schedule = loopSchedule
            } else if (startDate <= date && (endDate?: date) >= date){
                schedule = loopSchedule
            }
        }

        val offShiftColor = Util.hexStringToColor(this.offShiftHexColor) ?: 0xFFCCCCCC.toInt()
        if (schedule != null) {
            val daysFromStart = Days.daysBetween(beginningOfDay(DateTime(schedule.startDate)), beginningOfDay(date)).days
            // Dates before the schedule start clamp to offset 0, the first work day.
            val offset = if (daysFromStart < 0) 0 else daysFromStart
            val scheduleDays = ShiftColorCache.getWorkDays(schedule)
            // The cycle repeats by modulo; for example, 9 days after the start with 3 work days
            // gives 9 % 3 = 0, the first work day again.
            val scheduleIndex = if (scheduleDays.count() > 0) offset % scheduleDays.count() else 0
            val scheduleDay = if (scheduleDays.count() > 0) scheduleDays[scheduleIndex] else null
            if (scheduleDay != null) {
                for (shift in ShiftColorCache.getShifts(scheduleDay).sortedBy { it.displayOrder }){
                    // A shift whose type is not found gets the off-shift color, while a found type
                    // with a missing or unparseable hex color gets 0.
                    val color = ShiftColorCache.getShiftTypes(this).find { it.id == shift.shiftTypeId }?.let { Util.hexStringToColor(it.hexColor ?: "") ?: 0 } ?: offShiftColor
                    colors.add(color)
                }
            } else {
                // A schedule with no work days yields a single off-shift color.
                colors.add(offShiftColor)
            }
        } else {
            colors.add(offShiftColor)
        }
        return colors
    }

    override val serializationInfo: BaseEntity.SerializationInfo get() {
        return SERIALIZATION_INFO
    }
}
