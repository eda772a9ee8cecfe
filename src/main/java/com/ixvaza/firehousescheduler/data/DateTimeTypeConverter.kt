/*
 * Gson adapter for Joda DateTime that writes RFC 3339 text through DateUtils. It reads either
 * epoch milliseconds or text of that form.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixvaza.firehousescheduler.common.DateUtils
import java.lang.reflect.Type
import org.joda.time.DateTime

class DateTimeTypeConverter: JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    override fun serialize(src: DateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonPrimitive(DateUtils.toRFC3339String(it))
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DateTime? {
        // A null element or an empty string gives null, not a parse failure.
        return if (json == null || json.asString == "") null else {
            try {
                // Numeric input is tried first as milliseconds since the epoch, so 0 or "0" gives
                // the epoch start. Anything asLong cannot parse goes to the RFC 3339 parser
                // instead.
                DateTime(json.asLong)
            } catch (e: Exception) {
                DateUtils.fromRFC3339String(json.asString)
            }
        }
    }
}
