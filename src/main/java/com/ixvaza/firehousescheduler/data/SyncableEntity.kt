/*
 * Base class for entities that sync. It gives each one a UUID and a last-updated timestamp, both
 * kept current in onBeforeSave. It applies incoming JSON both to properties and to related
 * entities named by UUID. On delete it records a DeletedEntityEntity when cloud connect is on.
 * Every save posts SyncableEntitySaved on the shared event bus, and so does each delete recorded
 * that way.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.Entity
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.relationships.HasOne
import com.lorribex.fluid.relationships.ManyToOne
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.DeletedEntityEntity
import com.ixvaza.firehousescheduler.events.SyncableEntitySaved
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import org.joda.time.DateTime
import timber.log.Timber
import java.util.HashMap
import java.util.UUID

abstract class SyncableEntity: BaseEntity() {

  @Field var uuid: String? by MonitoredProperty(null)
  @Field("datetime") var lastUpdatedDate: DateTime? by MonitoredProperty(null)

  abstract val syncableEntityType: String

  /**
   * lastUpdatedDate is set on the first save. Later it is refreshed only when serializable
   * properties changed and the caller did not set lastUpdatedDate itself, so a timestamp applied
   * from JSON is kept.
   */
  override fun onBeforeSave(saveType: Entity.SaveType) {
    super.onBeforeSave(saveType)

    if (lastUpdatedDate == null) {
      lastUpdatedDate = DateTime()
    }
    else if (hasChangedSerializableProperties && !isPropertyDirty("lastUpdatedDate")){
      Timber.i("Updating SyncableEntity (${this::class.simpleName}) lastUpdatedDate due to changed properties [${changedProperties.keys.joinToString(", ")}]")
      lastUpdatedDate = DateTime()
    }
    if (uuid == null) {
      uuid = UUID.randomUUID().toString()
    }
    EventBusService.sharedInstance.eventBus.post(SyncableEntitySaved())
  }

  /**
   * The entry whose key equals primaryKeyPropertyName is skipped, so incoming JSON cannot replace
   * this row's local id.
   */
  fun setPropertiesFromJsonObject(obj: JsonObject, prefetchedEntities: HashMap<String, SyncableEntity?>? = null) {
    for (entry in obj.entrySet()) {
      if (entry.key != primaryKeyPropertyName) {
        setPropertyFromJsonValue(entry.key, entry.value, prefetchedEntities)
      }
    }
  }

  fun setPropertyFromJsonValue(propertyName: String, el: JsonElement, prefetchedEntities: HashMap<String, SyncableEntity?>? = null) {
    var propName = propertyName
    // This local variable shadows the entity's uuid property, so assigning it below does not
    // change this entity's UUID.
    var uuid: String? = null
    var isRelationshipUUID = false
    // Keys like "name__UUID" refer to a related entity by its UUID
    if (propertyName.contains("__UUID")) {
      // For example, "shiftType__UUID" gives propName "shiftType".
      propName = propertyName.split("__").first()
      isRelationshipUUID = true
    }
    if (monitoredProperties.contains(propName)) {
      // The JSON value is converted to the declared field type; a property with no entry in
      // entityInfo.fields makes the !! throw.
      val value = if (el.isJsonNull) null else Util.getSafeJsonValue(el, entityInfo.fields[propName]!!.valueType)
      setPropertyValue(propName, value)
    } else if (isRelationshipUUID) {
      val relationship = monitoredRelationshipsMap[propName]
      if (relationship != null) {
        uuid = if (el.isJsonNull) null else el.asString
        if (relationship is ManyToOne<*>) {
          if (uuid == null) {
            setForeignKeyValue(relationship.foreignKey, null)
          } else {
            val entity = prefetchedEntities?.get(uuid)
            setForeignKeyEntity(relationship.foreignKey, entity!!)
          }
        } else if (relationship is HasOne<*>) {
          if (uuid == null) {
            setForeignKeyValue(relationship.foreignKey, null)
          } else {
            val entity = prefetchedEntities?.get(uuid)
            setForeignKeyEntity(relationship.foreignKey, entity!!)
          }
        }
      }
    }
  }

  override fun onBeforeDelete() {
    super.onBeforeDelete()
    if (CloudConnectService.INSTANCE.isCloudConnectEnabled && id != null) {
      var deleteRecord = DeletedEntityEntity()
      deleteRecord.entityType = syncableEntityType
      // uuid must be set here. onBeforeSave assigns one whenever it is null, so a row saved
      // through it has one.
      deleteRecord.uuid = uuid!!
      deleteRecord.deletedDate = DateTime()
      deleteRecord.save()
      EventBusService.sharedInstance.eventBus.post(SyncableEntitySaved())
    }
  }
}
