/*
 * Wraps a Gson JsonObject that may be null and reads values by dot-separated paths. Each accessor
 * splits the key, walks down to the object that holds the last segment, and then reads that
 * segment through Util. Calls can be chained, since obj always returns a wrapper, even one around
 * null.
 */
package com.ixvaza.firehousescheduler.common

import com.google.gson.JsonObject

class SafeJsonObject(private val obj: JsonObject?) {

    // Descends through nested objects for every key segment except the last one
    private fun walkToEnd(keys: List<String>) : JsonObject?
    {
        var current = obj
        var remaining = keys
        // With "a.b.c" the loop enters a and then b, and stops with one segment left. With "x" it
        // does not run, so the root is returned.
        while (remaining.size > 1 && current != null) {
            current = Util.getSafeJsonObject(current, remaining.first())
            remaining = remaining.drop(1)
        }
        return current
    }

    fun string(key: String) : String? {
        return Util.getSafeJsonString(walkToEnd(key.split(".")), key.split(".").takeLast(1)[0])
    }

    fun boolean(key: String, defaultValue: Boolean = false) : Boolean {
        // The default also covers a parent path that resolves to null.
        return walkToEnd(key.split("."))?.let { Util.getSafeJsonBoolean(it, key.split(".").takeLast(1)[0], defaultValue) } ?: defaultValue
    }

    fun long(key: String) : Long? {
        return walkToEnd(key.split("."))?.let { Util.getSafeJsonLong(it, key.split(".").takeLast(1)[0]) }
    }

    fun obj(key: String) : SafeJsonObject {
        return SafeJsonObject(walkToEnd(key.split("."))?.let { Util.getSafeJsonObject(it, key.split(".").takeLast(1)[0]) })
    }

    fun allKeys() : List<String> {
        return obj?.entrySet()?.map { it.key } ?: arrayListOf()
    }

}
