/*
 * Keeps two lookups, each grouped by an entity's runtime Kotlin class: one from a caller-supplied
 * id to an entity, and one from an entity's primary key to a generated id. setEntityForId and
 * getEntityForId store and fetch through the first; generateIdForEntity fills the second from a
 * single counter starting at 1.
 */
package com.ixvaza.firehousescheduler.services.calendartransfer

import com.lorribex.fluid.Entity
import kotlin.reflect.KClass

class EntityMapper {
    private val entities = HashMap<KClass<out Entity>, HashMap<Long, Entity>>()
    private val idLookups = HashMap<KClass<out Entity>, HashMap<Long, Long>>()
    private var idLookupIdx: Long = 1

    fun <T : Entity> getEntityForId(klass: KClass<T>, entityId: Long): T? {
        // The lookup uses the class recorded at set time, so an entity stored as a subclass is not
        // found under its superclass's KClass.
        return entities[klass]?.get(entityId) as T?
    }

    fun setEntityForId(entityId: Long, entity: Entity) {
        if (!entities.containsKey(entity::class)) {
            entities[entity::class] = HashMap()
        }

        entities[entity::class]?.put(entityId, entity)
    }

    // Assigns sequential ids per entity class, keyed by the entity's primary key
    fun generateIdForEntity(entity: Entity): Long {
        if (!idLookups.containsKey(entity::class)) {
            idLookups[entity::class] = HashMap()
        }

        val id = idLookups[entity::class]?.get(entity.primaryKeyValue!!)

        // The counter is shared across classes: a first A gets 1, a first B gets 2, a second A
        // gets 3, and a repeated A returns 1 again.
        if (id == null) {
            idLookups[entity::class]?.put(entity.primaryKeyValue!!, idLookupIdx)
            idLookupIdx++
        }

        return idLookups[entity::class]?.get(entity.primaryKeyValue!!)!!
    }
}
