package com.lorribex.fluid.delegates

import com.lorribex.fluid.Entity
import kotlin.reflect.KProperty

/**
 * Keeps the value in the entity's monitored property map under the property's name, so change
 * tracking and the database mapping see it.
 */
class MonitoredProperty<T>(private val initialValue: T) {

    operator fun provideDelegate(thisRef: Entity, prop: KProperty<*>): MonitoredProperty<T> {
        thisRef.onPropertyMonitored(prop, initialValue)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, prop: KProperty<*>): T = thisRef.getPropertyValue(prop.name) as T

    operator fun setValue(thisRef: Entity, prop: KProperty<*>, value: T) {
        val oldValue = thisRef.getPropertyValue(prop.name)
        thisRef.setPropertyValue(prop.name, value)
        thisRef.onPropertyChanged(prop, oldValue, value)
    }
}
