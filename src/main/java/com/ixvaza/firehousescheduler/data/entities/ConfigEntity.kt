/*
 * Stores configuration entries in the "configs" table, each a key paired with an optional boolean
 * and an optional string value. Unlike the other entities it extends BaseEntity directly, not
 * SyncableEntity.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity

@Table(name = "configs")
class ConfigEntity : BaseEntity() {

    @Field var key: String? by MonitoredProperty(null)

    @Field("boolean") var boolValue: Boolean? by MonitoredProperty(null)

    @Field var stringValue: String? by MonitoredProperty(null)

    companion object {

        val CONFIG_KEY_HAS_SKIPPED_LEGACY_IMPORT = "hasSkippedLegacyImport"
        val CONFIG_KEY_HAS_IMPORTED_LEGACY_DATA = "hasImportedLegacyData"
    }
}
