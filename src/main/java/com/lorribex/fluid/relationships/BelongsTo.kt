/*
 * Caches, for one child entity, the parent entity that links to it. The parent is loaded lazily
 * from the parent's table, matching rows whose foreign key column holds the child's primary key.
 * The public attach and detach also update the parent's inverse HasOne property and the parent's
 * foreign key. The internal variants only reset this cache and are called by HasOne after it has
 * done that work itself. Once any of these has run, get() returns the cached value and no longer
 * queries.
 */
package com.lorribex.fluid.relationships

import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class BelongsTo<T : Entity> (parentEntityKlass: KClass<T>, private val childEntity: Entity, val inversedBy: String, val foreignKey: String, val localKey: String = "id") : Relationship {

    /**
     * Kept apart from parentEntity so that a cached null, after detach or a query with no match,
     * is not mistaken for "not yet loaded".
     */
    private var parentEntityFetched : Boolean = false
    private val parentEntityKlass : KClass<T> = parentEntityKlass
    private var parentEntity : T? = null
    private val parentEntityInfo = childEntity.connection.model.getEntityInfo(parentEntityKlass.javaObjectType)

    fun get() : T? {
        if(this.parentEntityFetched) return this.parentEntity

        // The child must have a primary key first; with key 7 the query matches parent rows whose
        // foreign key column equals "7", and first() keeps one row or null.
        val primaryKeyValue : Long = childEntity.primaryKeyValue ?: throw RuntimeException("Cannot fetch related entity without primary key")

        val result = EntityQueryBuilder(parentEntityKlass, childEntity.connectionName).select().where(parentEntityInfo.table + "." + foreignKey, primaryKeyValue.toString()).first()

        this.parentEntity = result
        this.parentEntityFetched = true

        return result
    }

    fun attach (parentEntity: T) : BelongsTo<T>{

        //Clear the inverse HasOne side of the previously attached parent
        if(this.parentEntity != null){
            // Done before the new parent replaces the old one in the cache, since afterwards the
            // old parent can no longer be reached to clear its side.
            HasOne.prop(this.parentEntity!!, this.inversedBy).unsetInternal()
            this.parentEntity!!.setForeignKeyValue(this.foreignKey, null)
        }

        this.parentEntity = parentEntity
        this.parentEntityFetched = true

        HasOne.prop(parentEntity, this.inversedBy).setInternal(childEntity)
        // The key is stored on the parent entity, pointing at this child.
        parentEntity.setForeignKeyEntity(this.foreignKey, childEntity)

        return this
    }

    fun detach () : BelongsTo<T>{

        //Clear the inverse HasOne side of the attached parent
        if(this.parentEntity != null){
            HasOne.prop(this.parentEntity!!, this.inversedBy).unsetInternal()
            this.parentEntity!!.setForeignKeyValue(this.foreignKey, null)
        }

        this.parentEntity = null
        // Marked fetched so a later get() returns null rather than reloading the old link from the
        // database.
        this.parentEntityFetched = true

        return this
    }

    /**
     * Updates only this cache, leaving foreign keys and the inverse side alone; HasOne.set and
     * unset call these after handling both themselves.
     */
    internal fun attachInternal(parentEntity: T) : BelongsTo<T> {
        this.parentEntity = parentEntity
        this.parentEntityFetched = true

        return this
    }


    internal fun detachInternal() : BelongsTo<T> {
        this.parentEntity = null
        this.parentEntityFetched = true

        return this
    }


    companion object {
        /**
         * The cast fails at runtime if the named property holds a different relationship type.
         */
        fun prop(childEntity: Entity, relationshipPropertyName: String) : BelongsTo<Entity> {
            return childEntity.getRelationshipProperty(relationshipPropertyName) as BelongsTo<Entity>
        }
    }

}
