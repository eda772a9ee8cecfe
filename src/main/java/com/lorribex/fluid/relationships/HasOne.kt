/*
 * Caches, for one parent entity, the single child it holds a foreign key to. The child is loaded
 * on the first get() from the child's table by matching localKey against that foreign key value.
 * set and unset keep three things in step: this cache, the parent's foreign key, and the child's
 * inverse BelongsTo cache. The BelongsTo side is updated through its internal methods, so neither
 * side calls back into the other. current() and invalidateCache() let callers read the cache
 * without a query, or force the next get() to query again.
 */
package com.lorribex.fluid.relationships

import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class HasOne<T : Entity> (childEntityKlass: KClass<T>, private val parentEntity: Entity, val inversedBy: String, val foreignKey: String, val localKey: String = "id") : Relationship {
    private var childEntityFetched : Boolean = false
    private val childEntityKlass : KClass<T> = childEntityKlass
    private var childEntity : T? = null

    private val childEntityInfo = parentEntity.connection.model.getEntityInfo(childEntityKlass.javaObjectType)

    fun getTargetClass() : KClass<T>{
        return this.childEntityKlass
    }

    fun get() : T? {
        if(this.childEntityFetched) return this.childEntity

        // With a foreign key value of 12 and the default localKey, the query matches child rows
        // whose id column equals "12"; first() gives that row or null.
        val entityForeignKeyValue = parentEntity.getForeignKeyValue(foreignKey)

        val result = EntityQueryBuilder(childEntityKlass, parentEntity.connectionName).select().where(childEntityInfo.table + "." + localKey, entityForeignKeyValue.toString()).first()

        this.childEntity = result
        this.childEntityFetched = true

        return result
    }

    fun set(childEntity : T) : HasOne<T> {
        // The previous child's BelongsTo is cleared before it is replaced; otherwise it would
        // still report this parent.
        if(this.childEntity != null) BelongsTo.prop(this.childEntity as Entity, this.inversedBy).detachInternal()

        this.childEntity = childEntity
        this.childEntityFetched = true
        this.parentEntity.setForeignKeyEntity(this.foreignKey, childEntity)

        BelongsTo.prop(childEntity, this.inversedBy).attachInternal(parentEntity)

        return this
    }

    fun unset() : HasOne<T> {
        if(this.childEntity !== null){
            BelongsTo.prop(this.childEntity!!, this.inversedBy).detachInternal()
        }

        this.childEntity = null
        // Marked fetched so get() returns null instead of querying with the foreign key that is
        // cleared next.
        this.childEntityFetched = true

        //Unset foreign key
        this.parentEntity.setForeignKeyValue(this.foreignKey, null)

        return this
    }

    /**
     * Unlike get(), returns whatever is cached, which is null both after unset and when nothing
     * has been loaded yet.
     */
    fun current() : T? {
        return childEntity
    }

    internal fun setInternal(childEntity : T) : HasOne<T> {
        this.childEntity = childEntity
        this.childEntityFetched = true

        return this
    }


    internal fun unsetInternal() : HasOne<T> {
        this.childEntity = null
        this.childEntityFetched = true

        return this
    }

    /**
     * Resets the fetched flag too, so the next get() reloads from the database.
     */
    internal fun invalidateCache() : HasOne<T>{
        this.childEntity = null
        this.childEntityFetched = false

        return this
    }


    companion object {
        fun prop(childEntity: Entity, relationshipPropertyName: String) : HasOne<Entity> {
            return childEntity.getRelationshipProperty(relationshipPropertyName) as HasOne<Entity>
        }
    }

}
