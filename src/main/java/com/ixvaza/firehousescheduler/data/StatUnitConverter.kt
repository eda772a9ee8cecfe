/*
 * Converts EventTypeEntity.StatUnit to and from JSON as its value string; Serializer.createGson
 * registers it for that type.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import java.lang.reflect.Type

class StatUnitConverter: JsonSerializer<EventTypeEntity.StatUnit?>, JsonDeserializer<EventTypeEntity.StatUnit?> {
  override fun serialize(src: EventTypeEntity.StatUnit?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
    return if (src != null) JsonPrimitive(src.value) else null
  }

  /**
   * Scans the StatUnit constants for one whose value equals the JSON string. A string matching
   * none of them, or a null element, yields null rather than an error.
   */
  override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): EventTypeEntity.StatUnit? {
    if (json != null) {
      for (statUnit in EventTypeEntity.StatUnit.values()) {
        if (statUnit.value == json.asString) {
          return statUnit
        }
      }
    }
    return null
  }
}
