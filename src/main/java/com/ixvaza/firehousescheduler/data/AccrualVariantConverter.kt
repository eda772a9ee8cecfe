/*
 * Converts EventTypeEntity.AccrualVariant values to and from JSON for Gson. Each constant is
 * written as its value, and it is read back by comparing the element as an integer against every
 * constant in declaration order.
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

class AccrualVariantConverter: JsonSerializer<EventTypeEntity.AccrualVariant>, JsonDeserializer<EventTypeEntity.AccrualVariant> {
    override fun serialize(src: EventTypeEntity.AccrualVariant?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null variant gives a null element here rather than a JsonNull.
        return src?.let { JsonPrimitive(it.value) }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): EventTypeEntity.AccrualVariant? {
        json?.let {
            EventTypeEntity.AccrualVariant.values().forEach {
                // asInt also reads a numeric string, so "2" compares as 2. A non-numeric string
                // throws instead of returning null, and an unmatched number returns null.
                if (it.value == json.asInt) return it
            }
        }

        return null
    }
}
