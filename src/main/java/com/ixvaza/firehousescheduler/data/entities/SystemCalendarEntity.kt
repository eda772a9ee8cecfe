/*
 * Maps a "system_calendars" row that holds a string calendarId and a hex color, synced under the
 * "system_calendar" type. Before every save it stamps lastSavedDate with the current time. It
 * serializes through a fixed field list.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.Entity
import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity
import org.joda.time.DateTime

@Table(name="system_calendars")
class SystemCalendarEntity : SyncableEntity()
{
    companion object {
        val SYNCABLE_ENTITY_TYPE: String = "system_calendar"
        /**
         * lastSavedDate is absent from this list, so it is stored but not serialized.
         */
        val SERIALIZATION_INFO: BaseEntity.SerializationInfo = BaseEntity.SerializationInfo().addField("hexColor").addField("lastUpdatedDate").addField("uuid").addField("calendarId")
    }

    override val syncableEntityType: String get()
    {
        return SYNCABLE_ENTITY_TYPE;
    }

    // fields
    @Field var calendarId  : String? by MonitoredProperty(null)
    /**
     * New rows start with this color string instead of null.
     */
    @Field var hexColor    : String? by MonitoredProperty("0000FF")

    @Field("datetime") var lastSavedDate : DateTime? by MonitoredProperty(null)

    // lifecycle
    override fun onBeforeSave(saveType: Entity.SaveType) {
        super.onBeforeSave(saveType)
        // Super runs first, and the timestamp is then set for every save type. DateTime() uses the
        // default time zone.
        lastSavedDate = DateTime()
    }

    override val serializationInfo: SerializationInfo get() {
        return SERIALIZATION_INFO
    }
}
