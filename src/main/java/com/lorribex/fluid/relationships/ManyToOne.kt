/*
 * Caches, for one child entity, the parent its foreign key points at. The parent is loaded on the
 * first get() from the parent's table, where localKey equals that key. attach and detach set or
 * clear the child's foreign key and pass the child to the old and new parent's OneToMany property
 * through OneToMany's companion methods. attachInternal, detachInternal and setParentEntity change
 * only this cache. Each of these marks the cache fetched, so get() stops querying until
 * invalidateCache() is called.
 */
package com.lorribex.fluid.relationships

import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class ManyToOne<T : Entity> (parentEntityKlass: KClass<T>, private val childEntity: Entity, val inversedBy: String, val foreignKey: String, val localKey: String = "id") : Relationship {

    private var parentEntityFetched : Boolean = false
    private var parentEntity : T? = null
    private val parentEntityKlass : KClass<T> = parentEntityKlass
    private val parentEntityInfo = childEntity.connection.model.getEntityInfo(parentEntityKlass.javaObjectType)

    fun getTargetClass() : KClass<T>{
        return this.parentEntityKlass
    }

    fun get() : T? {
        if(this.parentEntityFetched) return this.parentEntity

        // A null foreign key returns null without marking the cache fetched, so a later get() made
        // after the key is set will still query.
        val entityForeignKeyValue = childEntity.getForeignKeyValue(foreignKey) ?: return null


        // With a foreign key value of 5 and the default localKey, this matches parent rows whose
        // id column is "5".
        val result = EntityQueryBuilder(parentEntityKlass, childEntity.connectionName).select().where(parentEntityInfo.table + "." + localKey, entityForeignKeyValue.toString()).first()

        this.parentEntity = result
        this.parentEntityFetched = true

        return result
    }

    /**
     * Works like attachInternal but is public and accepts null, which caches a missing parent.
     */
    fun setParentEntity(entity : T?){
        this.parentEntityFetched = true
        this.parentEntity = entity
    }

    fun invalidateCache() : ManyToOne<T> {
        this.parentEntity = null
        this.parentEntityFetched = false

        return this
    }

    /**
     * Returns the cached parent without querying; null can mean either detached or never loaded.
     */
    fun attached() : T? {
        return this.parentEntity
    }

    /**
     * Accepts null: the foreign key is then cleared through setForeignKeyEntity, and no new parent
     * is passed the child.
     */
    fun attach (parentEntity: T?) : ManyToOne<T>{

        //Remove the child from the inverse OneToMany side of the previous parent
        if(this.parentEntity != null) OneToMany.dissociate(this.parentEntity!!, this.inversedBy, this.childEntity)

        this.parentEntity = parentEntity
        this.parentEntityFetched = true

        //setting the fk internally
        childEntity.setForeignKeyEntity(this.foreignKey, parentEntity)

        if(parentEntity != null) OneToMany.associate(parentEntity, this.inversedBy, this.childEntity)

        return this
    }

    fun detach() : ManyToOne<T>{

        //Remove the child from the inverse OneToMany side of the parent
        if(this.parentEntity != null) OneToMany.dissociate(this.parentEntity!!, this.inversedBy, this.childEntity)

        this.parentEntity = null
        this.parentEntityFetched = true

        //Unset fk
        childEntity.setForeignKeyValue(this.foreignKey, null)

        return this
    }

    internal fun attachInternal(parentEntity: T) : ManyToOne<T> {
        this.parentEntity = parentEntity
        this.parentEntityFetched = true

        return this
    }


    internal fun detachInternal() : ManyToOne<T> {
        this.parentEntity = null
        this.parentEntityFetched = true

        return this
    }


    companion object {
        /**
         * The cast fails at runtime if the named property holds a different relationship type.
         */
        fun prop(childEntity: Entity, relationshipPropertyName: String) : ManyToOne<Entity> {
            return childEntity.getRelationshipProperty(relationshipPropertyName) as ManyToOne<Entity>
        }
    }

}
