/*
 * Maps a certification to the "certifications" table as a nullable name and expiration date. It
 * reports the sync type "certification" and a serialization layout; both are overrides that return
 * shared companion values, so every instance reports the same ones.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity
import org.joda.time.DateTime

@Table(name = "certifications")
class CertificationEntity : SyncableEntity() {

    override val syncableEntityType: String
        get() = SYNCABLE_ENTITY_TYPE

    override val serializationInfo: BaseEntity.SerializationInfo
        get() = SERIALIZATION_INFO

    val displayTitle: String?
        get() = name

    @Field("datetime") var expirationDate: DateTime? by MonitoredProperty(null)

    @Field var name: String? by MonitoredProperty(null)

    /**
     * Returns null when no expiration date is set. Otherwise it wraps the stored date in a new
     * DateTime and formats it with the given pattern, which defaults to
     * DateUtils.DEFAULT_DATE_FORMAT.
     */
    fun getExpirationFormatted(format: String = DateUtils.DEFAULT_DATE_FORMAT): String? {
        if (expirationDate != null) {
            return DateUtils.formatDate(DateTime(expirationDate), format)
        } else {
            return null
        }
    }

    companion object {
        val SYNCABLE_ENTITY_TYPE = "certification"

        /**
         * expirationDate is added together with a second name, "expiration", while name and uuid
         * are added alone.
         */
        val SERIALIZATION_INFO = BaseEntity.SerializationInfo()
            .addField("expirationDate", "expiration")
            .addField("name")
            .addField("uuid")
    }
}
