/*
 * Stores Joda DateTime values as epoch milliseconds in decimal text, and reads back either that
 * form or an ISO date-time string.
 */
package com.lorribex.fluid.transformers

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class DateTimeTransformer: Transformer() {
    companion object {
        const val IDENTIFIER = "datetime"
    }

    override val identifier: String
        get() {
            return IDENTIFIER
        }

    override fun serialize(value: Any?): String? {
        if (value == null) return null
        if (value !is DateTime) throw RuntimeException("Expected DateTime?, got (" + value::class.qualifiedName + ")")
        // Only the instant is kept; the value's time zone is not stored.
        return value.millis.toString()
    }

    override fun unserialize(value: String?): Any? {
        if (value == null) return null
        try {
            // For example, "0" yields the epoch instant in the default zone. Non-numeric text
            // makes toLong throw, so it falls through to ISO parsing, which throws in turn if the
            // text does not match.
            return DateTime(value.toLong())
        } catch (e: Exception) {
            return ISODateTimeFormat.dateTime().parseDateTime(value.toString())
        }
    }
}
