/*
 * Stores typed settings as ConfigEntity rows keyed by a string. Every getter and setter goes
 * through findByKey. The put methods create a row on the first write for a key and update that row
 * afterwards.
 */
package com.ixvaza.firehousescheduler.data.repositories

import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.SparkDatabaseConnection
import com.ixvaza.firehousescheduler.data.entities.ConfigEntity

class ConfigRepository : Repository<ConfigEntity>(ConfigEntity::class, SparkDatabaseConnection.CONNECTION_NAME) {
    fun findByKey(key: String): ConfigEntity? {
        // If several rows share a key, only the one returned by first() is used.
        return this.createQueryBuilder().select().where("key", key).first()
    }

    fun removeByKey(key: String) {
        // Does nothing when no row has the key.
        this.findByKey(key)?.delete()
    }

    fun getBooleanForKey(key: String, defaultValue: Boolean): Boolean {
        // A missing row and a row whose boolValue is null both return defaultValue.
        val e = this.findByKey(key) ?: return defaultValue
        return e.boolValue ?: defaultValue
    }

    fun putBooleanForKey(key: String, value: Boolean) {
        // This method sets only boolValue. A row created here keeps its stringValue unset, and
        // putStringForKey behaves the same way for boolValue.
        var e = this.findByKey(key)
        if (e == null) {
            e = ConfigEntity()
            e.key = key
            e.boolValue = value
        } else {
            e.boolValue = value
        }
        e.save()
    }

    /**
     * @return `null` if the key doesn't exist
     */
    fun getStringForKey(key: String): String? {
        return this.findByKey(key)?.stringValue
    }

    fun putStringForKey(key: String, value: String) {
        var e = this.findByKey(key)
        if (e == null) {
            e = ConfigEntity()
            e.key = key
            e.stringValue = value
        } else {
            e.stringValue = value
        }
        e.save()
    }
}
