/*
 * Converts EventTypeEntity.AccrualPeriod values to and from JSON for Gson. Each constant is
 * written as its value, and it is read back by matching that value against every constant in
 * declaration order.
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

class AccrualPeriodConverter: JsonSerializer<EventTypeEntity.AccrualPeriod>, JsonDeserializer<EventTypeEntity.AccrualPeriod> {
    override fun serialize(src: EventTypeEntity.AccrualPeriod?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null period gives a null element here rather than a JsonNull.
        return src?.let { JsonPrimitive(it.value) }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): EventTypeEntity.AccrualPeriod? {
        json?.let {
            EventTypeEntity.AccrualPeriod.values().forEach {
                // The element is compared in its string form, so a numeric element such as 3 is
                // compared as "3". When no constant matches, the method falls through to return
                // null.
                if (it.value == json.asString) return it
            }
        }

        return null
    }
}
