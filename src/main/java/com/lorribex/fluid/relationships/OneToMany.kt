/*
 * Holds the collection side of a parent-to-children link. select() builds a query over the child
 * table filtered by the parent's primary key, and all() runs it once and caches a copy. addToAll,
 * cacheAll and invalidateCache edit that cache directly without touching the database. Linking and
 * unlinking go through each child's ManyToOne property, which changes the child's foreign key and
 * then calls back into this class through the companion associate and dissociate.
 */
package com.lorribex.fluid.relationships

import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class OneToMany<T : Entity> (childEntityKlass: KClass<T>, private val parentEntity: Entity, val inversedBy: String, val foreignKey: String) : Relationship {

    private var allFetched : Boolean = false

    private val childEntityKlass : KClass<T> = childEntityKlass
    private var all : ArrayList<T>? = null
    private val childEntityInfo = parentEntity.connection.model.getEntityInfo(childEntityKlass.javaObjectType)

    fun getTargetClass() : KClass<T>{
        return this.childEntityKlass
    }

    fun select() : EntityQueryBuilder<T> {
        // Returns the builder rather than results so callers can add conditions; a parent with
        // primary key 3 yields a filter of the foreign key column equal to "3".
        val primaryKeyValue : Long = parentEntity.primaryKeyValue ?: throw RuntimeException("Cannot fetch related entities without primary key")
        return EntityQueryBuilder(childEntityKlass, parentEntity.connectionName).select().where(childEntityInfo.table + "." + this.foreignKey, primaryKeyValue.toString())
    }

    fun all() : List<T> {
        // Every later call returns the same cached list, including any entities appended through
        // addToAll.
        if(this.allFetched) return all!!

        val result = ArrayList(this.select().all())

        this.all = result
        this.allFetched = true

        return result
    }

    fun addToAll(entity: T){
        // If nothing has been loaded yet, this starts a new list and marks it fetched, so all()
        // then returns only the added entities instead of querying.
        if(this.all == null) this.all = ArrayList<T>()

        this.allFetched = true
        this.all!!.add(entity)
    }

    fun allCached() : List<T>? {
        // Null means the collection has been neither loaded nor cached, as distinct from an empty
        // list of children.
        return if(this.allFetched) all!! else null
    }

    fun invalidateCache() : OneToMany<T> {
        this.all = null
        this.allFetched = false

        return this
    }

    fun cacheAll(entities: List<T>) : OneToMany<T> {
        this.allFetched = true
        // Copied so that later changes to the caller's list do not alter the cache.
        this.all = ArrayList(entities)

        return this
    }

    fun associate(childEntity: Entity) : OneToMany<T>{
        // Goes through the child's ManyToOne.attach, which sets the child's foreign key.
        ManyToOne.prop(childEntity, this.inversedBy).attach(this.parentEntity)

        return this
    }

    fun dissociate(childEntity: Entity) : OneToMany<T> {
        // Detaching goes through the child, which clears its foreign key and calls the companion
        // dissociate for this parent.
        ManyToOne.prop(childEntity, this.inversedBy).detach()

        return this
    }


    internal fun associateInternal(childEntity: Entity) : OneToMany<T>{
        return this
    }

    internal fun dissociateInternal(childEntity: Entity) : OneToMany<T> {
        return this
    }

    companion object {
        /**
         * Looks up the parent's OneToMany property by name; ManyToOne.attach and detach call these
         * with their inversedBy name.
         */
        fun associate(parentEntity: Entity, relationshipName: String, childEntity: Entity){
            OneToMany.prop(parentEntity, relationshipName).associateInternal(childEntity)
        }

        fun dissociate(parentEntity: Entity, relationshipName: String, childEntity: Entity){
            OneToMany.prop(parentEntity, relationshipName).dissociateInternal(childEntity)
        }

        fun prop(childEntity: Entity, relationshipPropertyName: String) : OneToMany<Entity> {
            // The cast fails at runtime if the named property holds a different relationship type.
            return childEntity.getRelationshipProperty(relationshipPropertyName) as OneToMany<Entity>
        }
    }

}
