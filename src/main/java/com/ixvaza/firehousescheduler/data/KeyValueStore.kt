/*
 * Process-wide map that hands out a random UUID key for each stored value. A value can then be
 * passed elsewhere by its key and fetched with it later.
 */
package com.ixvaza.firehousescheduler.data

import java.util.HashMap
import java.util.UUID

class KeyValueStore private constructor() {
    /**
     * The single instance is created on the first access of sharedInstance.
     */
    private object Holder { internal val INSTANCE = KeyValueStore() }

    companion object {
        val sharedInstance: KeyValueStore
            get() = Holder.INSTANCE
    }

    private var keyedValues = HashMap<String, Any?>()

    fun put(value: Any?): String {
        val uuid = UUID.randomUUID().toString()

        this.keyedValues[uuid] = value

        return uuid
    }

    /**
     * By default a read removes the entry, so a second get with the same key returns null. Pass
     * andClear = false to read without removing.
     */
    fun get(key: String, andClear: Boolean = true): Any? {
        return if (andClear) {
            keyedValues.remove(key)
        } else {
            keyedValues[key]
        }
    }

    fun remove(key: String): Any? {
        return keyedValues.remove(key)
    }

    fun clear() {
        this.keyedValues.clear()
    }

}
