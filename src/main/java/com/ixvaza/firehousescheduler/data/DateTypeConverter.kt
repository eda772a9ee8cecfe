/*
 * Converts java.util.Date for Gson by wrapping it in a Joda DateTime and delegating to a fresh
 * DateTimeTypeConverter on each call.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date
import org.joda.time.DateTime

/**
 * java.util.Date in the same forms as DateTimeTypeConverter.
 */
class DateTypeConverter: JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null Date is passed on as a null DateTime.
        return DateTimeTypeConverter().serialize(src?.let { DateTime(it) }, typeOfSrc, context)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        // A null result from the delegate stays null and is not converted with toDate.
        return DateTimeTypeConverter().deserialize(json, typeOfT, context)?.toDate()
    }
}
