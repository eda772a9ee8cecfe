package com.lorribex.fluid.delegates

import com.lorribex.fluid.Entity
import com.lorribex.fluid.relationships.Relationship
import kotlin.reflect.KProperty

/**
 * Registers the relationship with the entity under the property's name and hands it out.
 */
class MonitoredRelationship<T : Relationship>(private val relationship: T) {

    operator fun provideDelegate(thisRef: Entity, prop: KProperty<*>): MonitoredRelationship<T> {
        thisRef.onRelationshipMonitored(prop, relationship)
        return this
    }

    operator fun getValue(thisRef: Entity, prop: KProperty<*>): T = relationship
}
