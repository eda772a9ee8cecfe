/*
 * Maps one exposure record to the exposures table: a date, free-text incident fields and a
 * typeData string that the getters decode into a dictionary keyed by primary, secondary and
 * tertiary. Every typed getter goes through getTypeDataDictionary, so typeData is parsed again on
 * each call and nothing is cached. The companion object supplies the serialization field list and
 * sync type that the two overrides return. It also holds a fixed tree of secondary and tertiary
 * options for each primary type.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.BaseEntity
import com.ixvaza.firehousescheduler.data.SyncableEntity
import org.joda.time.DateTime

@Table(name = "exposures")
class ExposureEntity : SyncableEntity() {
    @Field("datetime") var date: DateTime? by MonitoredProperty(null)
    @Field var incidentDescription: String? by MonitoredProperty(null)
    @Field var location: String? by MonitoredProperty(null)
    @Field var typeData: String? by MonitoredProperty(null)
    @Field var details: String? by MonitoredProperty(null)

    /**
     * Returns a string of the 'date' property formatted in the given format string
     *
     * @param format date format to use
     * @return formatted date
     */
    fun getDateFormatted(format: String): String? {
        return DateUtils.formatDate(date, format)
    }

    fun getTypeDataDictionary(): HashMap<String, String>? {
        // Null and empty strings both return null before any parsing, which is why the !! below
        // never sees null.
        if (typeData.isNullOrEmpty()) {
            return null
        }
        return Util.dictionaryFromJson(typeData!!)
    }

    /**
     * Returns null either when typeData is null or empty or when the decoded dictionary lacks the
     * key.
     */
    fun getValueForType(type: String): String? {
        return getTypeDataDictionary()?.get(type)
    }

    fun getTypeDataDisplay(): String? {
        val typeDict = getTypeDataDictionary()
        // If typeData is null or empty, typeDict is null and the typeDict!! below throws, so the
        // catch turns that case into "N/A".
        try {
            val displayTypes = arrayListOf("primary", "secondary", "tertiary")
            val displayType = ArrayList<String>()
            for (key in displayTypes) {
                if (!typeDict!![key].isNullOrEmpty()) {
                    displayType.add(typeDict[key]!!)
                }
            }
            // Empty values are skipped and the order is fixed: primary Fire, secondary empty and
            // tertiary Inhalation give "Fire, Inhalation". A dictionary with none of the keys
            // gives an empty string.
            return displayType.joinToString(", ")
        } catch (e: Exception) {
            return "N/A"
        }
    }

    fun getTypeDataPrimary(): String? {
        return getValueForType("primary")
    }

    fun getTypeDataSecondary(): String? {
        return getValueForType("secondary")
    }

    fun getTypeDataTertiary(): String? {
        return getValueForType("tertiary")
    }

    enum class ExposureEntityType {
        ExposureEntityTypePrimary,
        ExposureEntityTypeSecondary,
        ExposureEntityTypeTertiary
    }

    companion object {
        /**
         * Also lists lastUpdatedDate and uuid, which are not declared in this class.
         */
        val SERIALIZATION_INFO: BaseEntity.SerializationInfo = BaseEntity.SerializationInfo()
                .addField("date")
                .addField("details")
                .addField("incidentDescription")
                .addField("location")
                .addField("typeData")
                .addField("lastUpdatedDate")
                .addField("uuid")

        // type: { secondary: [], tertiary: [] }
        val typeTree: HashMap<String, HashMap<String, ArrayList<String>?>> by lazy {
            // Built on first access. Fire and Hazmat share identical option lists, and Other maps
            // both levels to null, so readers must handle a null list.
            hashMapOf(
                    "Fire" to hashMapOf(
                            "secondary" to arrayListOf("Structure", "Wildland", "Vehicle", "Other"),
                            "tertiary" to arrayListOf("Inhalation", "Skin Exposure", "Excessive Noise", "Other")),
                    "Hazmat" to hashMapOf(
                            "secondary" to arrayListOf("Structure", "Wildland", "Vehicle", "Other"),
                            "tertiary" to arrayListOf("Inhalation", "Skin Exposure", "Excessive Noise", "Other")),
                    "Medical" to hashMapOf(
                            "secondary" to arrayListOf("Inhalation", "Skin Contact", "Ingestion", "Other"),
                            "tertiary" to arrayListOf("Airborne", "Blood Borne", "Injury", "Other")),
                    "Other" to hashMapOf<String, ArrayList<String>?>(
                            "secondary" to null,
                            "tertiary" to null)
            )
        }

        /**
         * Returned by the syncableEntityType override below.
         */
        val SYNCABLE_ENTITY_TYPE = "exposure"
    }

    override val syncableEntityType: String
        get() {
            return SYNCABLE_ENTITY_TYPE
        }

    override val serializationInfo: BaseEntity.SerializationInfo
        get() {
            return SERIALIZATION_INFO
        }
}
