/*
 * Property delegate for a nullable Long foreign key whose value lives in the owning Entity's
 * foreign key map, not here. provideDelegate registers the initial value and relationship when the
 * property is declared.
 */
package com.lorribex.fluid.delegates

import com.lorribex.fluid.Entity
import com.lorribex.fluid.relationships.Relationship
import kotlin.reflect.KProperty

/**
 * A foreign key column backing the given relationship, kept in the entity's foreign key map.
 */
class MonitoredForeignKey(private val initialValue: Long?, private val relationship: Relationship) {

    operator fun provideDelegate(thisRef: Entity, prop: KProperty<*>): MonitoredForeignKey {
        thisRef.onForeignKeyMonitored(prop, initialValue, relationship)
        return this
    }

    operator fun getValue(thisRef: Entity, prop: KProperty<*>): Long? = thisRef.getForeignKeyValue(prop.name)

    operator fun setValue(thisRef: Entity, prop: KProperty<*>, value: Long?) {
        val oldValue = thisRef.getForeignKeyValue(prop.name)
        thisRef.setForeignKeyValue(prop.name, value)
        // The entity is told the old and new values after the map already holds the new one.
        thisRef.onForeignKeyChanged(prop, oldValue, value)
    }
}
