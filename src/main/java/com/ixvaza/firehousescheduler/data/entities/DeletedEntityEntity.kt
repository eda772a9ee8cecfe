/*
 * Maps rows of the deleted_entities table to records of a removed entity's type, UUID and deletion
 * time; every field starts as null and is read and written through a MonitoredProperty delegate.
 */
package com.ixvaza.firehousescheduler.data.entities

import com.lorribex.fluid.annotations.Table
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.delegates.MonitoredProperty
import com.ixvaza.firehousescheduler.data.BaseEntity
import org.joda.time.DateTime

@Table(name = "deleted_entities")
class DeletedEntityEntity : BaseEntity() {
    @Field("datetime") var deletedDate: DateTime? by MonitoredProperty(null) // When it was deleted
    @Field var entityType: String? by MonitoredProperty(null)
    @Field var uuid: String? by MonitoredProperty(null) // UUID of the deleted entity
}
