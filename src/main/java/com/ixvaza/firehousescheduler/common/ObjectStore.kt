/*
 * Keeps objects in one process-wide map under random UUID keys, so code can pass along a key
 * string and the receiver fetches the object. Entries stay until remove is called. get returns
 * null both for unknown keys and for stored nulls.
 */
package com.ixvaza.firehousescheduler.common

import com.google.gson.Gson
import timber.log.Timber
import java.util.UUID

class ObjectStore {

    private object Holder {
        internal val INSTANCE = ObjectStore()
    }

    companion object {
        val sharedInstance: ObjectStore
            get() = Holder.INSTANCE
    }

    private val store = HashMap<String, Any?>()

    fun put(obj: Any?): String {
        val id = UUID.randomUUID().toString()
        Timber.w("Put [" + id + "] " + obj)
        store.put(id, obj)
        return id
    }

    fun get(key: String): Any? {
        // Each lookup logs every current key as JSON.
        Timber.w("Get [" + key + "] " + Gson().toJson(store.keys))
        return store.get(key)
    }

    fun remove(key: String) {
        Timber.w("Remove [" + key + "]")
        store.remove(key)
    }
}
