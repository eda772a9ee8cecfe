/*
 * Fallback field serializer that BaseEntity uses when a field has none of its own. It writes
 * values through Util.putSafeJson and reads them back according to the field's declared type.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonObject
import com.ixvaza.firehousescheduler.common.Util

object DefaultSerializer: BaseEntity.SerializationInfo.Serializer() {
    override fun unserialize(field: BaseEntity.SerializationInfo.Field, inData: JsonObject, entity: BaseEntity, jsonValue: String?) {
        // A null string clears the property. Otherwise the value is read again from inData under
        // the alias, as a typed value for a mapped field or as a Long for a foreign key. A name
        // found in neither set is left unchanged.
        if (jsonValue == null) {
            entity.setPropertyValue(field.name, null)
        } else {
            entity.entityInfo.fields[field.name]?.let {
                entity.setPropertyValue(field.name, Util.getSafeJsonValue(inData, field.safeAlias, it.valueType))
            }

            entity.entityInfo.foreignKeys[field.name]?.let {
                entity.setForeignKeyValue(field.name, Util.getSafeJsonLong(inData, field.safeAlias))
            }
        }
    }

    override fun serialize(field: BaseEntity.SerializationInfo.Field, outData: JsonObject, entity: BaseEntity, propertyValue: Any?) {
        Util.putSafeJson(outData, field.safeAlias, propertyValue)
    }
}
