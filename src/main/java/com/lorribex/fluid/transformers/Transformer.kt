/*
 * Base for value transformers. Subclasses supply an identifier and the conversion to and from a
 * string, and the helpers write the string form into ContentValues or a string map.
 */
package com.lorribex.fluid.transformers

import android.content.ContentValues

abstract class Transformer {
    abstract val identifier: String
    abstract fun serialize(value: Any?): String?
    abstract fun unserialize(value: String?): Any?

    fun addToContentValues(value: Any?, values: ContentValues, key: String) {
        // The value is serialized first; a null result becomes a SQL NULL through putNull, not a
        // stored string.
        put(serialize(value), values, key)
    }

    /**
     * Expects text that is already serialized and stores it unchanged.
     */
    fun addToMap(value: String?, map: MutableMap<String,String?>, key: String) {
        put(value, map, key)
    }

    private fun put(value: String?, values: ContentValues, key: String) {
        if (value == null) values.putNull(key)
        else values.put(key, value)
    }

    /**
     * A null value is kept as a map entry with a null value, not removed.
     */
    private fun put(value: String?, values: MutableMap<String,String?>, key: String) {
        values.put(key, value)
    }
}
