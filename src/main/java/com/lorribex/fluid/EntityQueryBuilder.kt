/*
 * Builds a SELECT over one entity's table, runs it, turns each cursor row into a new entity, and
 * then loads the requested relationships in batched follow-up queries. The constructor resolves
 * the connection lazily through DatabaseRepository, reads EntityInfo from that connection's model,
 * and seeds the wrapped SelectQueryBuilder with the table name. Each fluent filter, sort, group or
 * limit call forwards to that builder and returns this. all() and first() run the query and close
 * the cursor, then call eagerLoad for each path recorded by with(). eagerLoad creates a nested
 * builder for each relationship level, so loading follows dotted paths recursively.
 */
package com.lorribex.fluid

import android.database.Cursor
import com.lorribex.fluid.model.EntityInfo
import com.lorribex.fluid.querybuilder.SelectQueryBuilder
import com.lorribex.fluid.querybuilder.components.CanFilter
import com.lorribex.fluid.querybuilder.components.CanGroupBy
import com.lorribex.fluid.querybuilder.components.CanHaving
import com.lorribex.fluid.querybuilder.components.CanLimit
import com.lorribex.fluid.querybuilder.components.CanOrderBy
import com.lorribex.fluid.querybuilder.components.CanSelect
import com.lorribex.fluid.relationships.ManyToOne
import com.lorribex.fluid.relationships.OneToMany
import kotlin.reflect.KClass

/**
 * Query builder for entities. Allows for automatic mapping from Cursor to the
 * requested entity.
 */
open class EntityQueryBuilder<T : Entity>(klass: KClass<T>, val connectionName: String? = null) :
        CanSelect<EntityQueryBuilder<T>>,
        CanFilter<EntityQueryBuilder<T>>,
        CanHaving<EntityQueryBuilder<T>>,
        CanGroupBy<EntityQueryBuilder<T>>,
        CanOrderBy<EntityQueryBuilder<T>>,
        CanLimit<EntityQueryBuilder<T>> {

    /**
     * Relationship paths from with(), kept in insertion order without duplicates; all() and
     * first() walk them after the main query.
     */
    protected val relationshipToEagerLoad = ArrayList<String>()
    protected val queryBuilder: SelectQueryBuilder = com.lorribex.fluid.querybuilder.select()
    /**
     * Resolved on first access, which is the entityInfo initializer below, so an unknown
     * connection name throws while the builder is being constructed.
     */
    protected val connection: DatabaseConnection by lazy {
        DatabaseRepository.getConnection(connectionName) ?: throw RuntimeException("Unable to get database connection (name = $connectionName)")
    }

    /**
     * Must stay above the init block, because property initializers and init blocks run in source
     * order and init reads entityInfo.table.
     */
    val entityInfo = connection.model.getEntityInfo(klass.java)

    init {
        // Runs once per builder, so every forwarded call below refines a query that already
        // targets this entity's table.
        queryBuilder.select().from(entityInfo.table)
    }

    /**
     * These overrides pass their arguments unchanged to queryBuilder and use apply to return this
     * builder, so chains keep the type EntityQueryBuilder<T>.
     */
    override fun setFirstResult(firstResult: Int?) = apply { queryBuilder.setFirstResult(firstResult) }
    override fun distinct(distinct: Boolean) = apply { queryBuilder.distinct(distinct) }
    override fun where(sql: String) = apply { queryBuilder.where(sql) }
    override fun having(sql: String, params: Map<String, String>?) = apply { queryBuilder.having(sql, params) }
    override fun groupBy(vararg column: String) = apply { queryBuilder.groupBy(*column) }
    override fun orderBy(column: String, direction: CanOrderBy.SortDirection) = apply { queryBuilder.orderBy(column, direction) }
    override fun where(column: String, value: String) = apply { queryBuilder.where(column, value) }
    override fun select(column: String, alias: String?) = apply { queryBuilder.select(column, alias) }
    override fun clearGroupBy() = apply { queryBuilder.clearGroupBy() }
    override fun setMaxResults(maxResults: Int?) = apply { queryBuilder.setMaxResults(maxResults) }
    override fun having(expr: CanFilter.Expression, params: Map<String, String>?) = apply { queryBuilder.having(expr, params) }
    override fun where(sql: String, vararg params: Pair<String, String>) = apply { queryBuilder.where(sql, *params) }
    override fun clearOrderBy() = apply { queryBuilder.clearOrderBy() }
    override fun select(vararg columns: String) = apply { queryBuilder.select(*columns) }
    override fun clearSelect() = apply { queryBuilder.clearSelect() }
    override fun where(sql: String, params: Map<String, String>?) = apply { queryBuilder.where(sql, params) }
    override fun where(expr: CanFilter.Expression) = apply { queryBuilder.where(expr) }
    override fun whereNull(column: String) = apply { queryBuilder.whereNull(column) }
    override fun whereNotNull(column: String) = apply { queryBuilder.whereNotNull(column) }
    override fun whereIn(column: String, values: Iterable<String>) = apply { queryBuilder.whereIn(column, values) }

    /**
     * Ask for a relationship to be eager loaded. The relationship name can contain
     * dots to represent a tree or relationship, for example:
     *
     * with("comments.user")
     */
    fun with(relationship: String): EntityQueryBuilder<T> {
        // Duplicate paths are ignored, so calling with("comments") twice loads the relation only
        // once.
        if (!relationshipToEagerLoad.contains(relationship)) {
            relationshipToEagerLoad.add(relationship)
        }

        return this
    }

    /**
     * Eager loads a relationship (see with() method) for the given set of entities.
     */
    private fun eagerLoad(entities: List<T>, relationship: String) {
        // An empty list issues no query; otherwise the first entity supplies the relationship
        // metadata used for the whole list.
        if (entities.size == 0) {
            return
        }

        val entity = entities.first()
        // Takes the first path segment and keeps the rest; "comments.user" gives relation
        // "comments" and deeperRelations "user", while "comments" gives an empty deeperRelations,
        // which ends the recursion.
        val relation = relationship.split(".").first()
        val deeperRelations = relationship.split(".").drop(1).joinToString(".")
        val relationshipInfo = entity.entityInfo.relationships[relation] ?: throw RuntimeException("Could not eager load ${ entity::class.qualifiedName }::$relation (relationship not found)")

        // Many-to-one: collects the distinct foreign key values, loads all parents in one whereIn
        // query on the local key, then links each child and its parent in both directions.
        if (relationshipInfo.relationshipType == EntityInfo.RelationshipType.MANY_TO_ONE) {
            // get all the possible values we need to load
            val map = hashMapOf<String, Boolean>() // used to dedupe
            for (e in entities) {
                val m2o = ManyToOne.prop(entity, relation)
                val fkValue = e.getForeignKeyValue(m2o.foreignKey) ?: continue
                // Keys are the string forms of the foreign key values, so children sharing a
                // parent add a single key; entities with a null foreign key are skipped.
                map[fkValue.toString()] = true
            }

            // When no entity has a foreign key value, no query is issued.
            if (map.isNotEmpty()) {
                val query = EntityQueryBuilder(relationshipInfo.targetClass.kotlin as KClass<Entity>, connectionName)
                .whereIn(ManyToOne.prop(entity, relation).localKey, map.keys)
                // Remaining path segments go to the nested builder, so its all() eager loads them
                // on the loaded parents.
                if (deeperRelations.isNotEmpty()) {
                    query.with(deeperRelations)
                }
                val results = query.all()

                // now attach values to entities
                val resultsById = hashMapOf<Long, Entity>()
                for (r in results) {
                    // Parents are indexed by primary key; the !! throws if a loaded row has no
                    // primary key.
                    resultsById[r.primaryKeyValue!!] = r
                }
                for (e in entities) {
                    val fkValue = e.getForeignKeyValue(ManyToOne.prop(entity, relation).foreignKey) ?: continue
                    // Children whose parent row was not returned keep the relation unset.
                    val f = resultsById[fkValue] ?: continue
                    val m2o = ManyToOne.prop(e, relation)

                    // Sets the child's parent, then adds the child to the parent's inverse
                    // one-to-many collection named by inversedBy, so both sides are filled without
                    // further queries.
                    m2o.setParentEntity(f)

                    val otm = OneToMany.prop(f, relationshipInfo.inversedBy)
                    otm.addToAll(e)
                }
            }
        } else if (relationshipInfo.relationshipType == EntityInfo.RelationshipType.ONE_TO_MANY) {
            // One-to-many: loads in one query every child whose foreign key matches one of these
            // primary keys, groups the children by that key, and gives each parent its group; the
            // !! throws for an entity without a primary key.
            val ids = entities.map { it.primaryKeyValue!!.toString() }
            val foreignKey = OneToMany.prop(entity, relation).foreignKey
            if (ids.isNotEmpty()) {
                val query = EntityQueryBuilder(relationshipInfo.targetClass.kotlin as KClass<Entity>, connectionName)
                        .whereIn(foreignKey, ids)
                if (deeperRelations.isNotEmpty()) {
                    query.with(deeperRelations)
                }

                val results = query.all()

                // now attach values to entities
                val resultsById = hashMapOf<Long?, MutableList<Entity>>()
                // Groups children by foreign key value; children with keys 1, 1 and 2 give {1: [a,
                // b], 2: [c]}.
                for (r in results) {
                    val targetId = r.getForeignKeyValue(foreignKey)
                    val list = resultsById.getOrPut(targetId) { arrayListOf() }
                    list.add(r)
                }

                for (e in entities) {
                    val otm = OneToMany.prop(e, relationshipInfo.propertyName)
                    // Every parent gets cacheAll, with an empty list when it has no children.
                    otm.cacheAll(resultsById[e.primaryKeyValue] ?: emptyList())

                    val children = resultsById[e.primaryKeyValue] ?: continue
                    for (c in children) {
                        // Points each child's inverse many-to-one back at its parent.
                        val mto = ManyToOne.prop(c, relationshipInfo.inversedBy)
                        mto.setParentEntity(e)
                    }
                }
            }
        }
    }

    /**
     * Uses the no-argument constructor recorded in EntityInfo; open, so subclasses can create
     * instances another way.
     */
    open fun createEntity(): T = entityInfo.defaultConstructor.newInstance() as T

    private fun createEntityFromCursor(cursor: Cursor): T {
        val row = createEntity()
        row.fromCursor(cursor)
        return row
    }

    open fun all(): List<T> {
        val list = arrayListOf<T>()
        val cursor = queryBuilder.execute()

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and an
        // empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val row = createEntityFromCursor(cursor)
            list.add(row)
            cursor.moveToNext()
        }
        // The cursor is closed before eager loading, which opens its own cursors through nested
        // builders.
        cursor.close()

        // Runs after all rows are mapped, so each path level costs one extra query for the whole
        // list rather than one per row.
        for (r in relationshipToEagerLoad) {
            eagerLoad(list, r)
        }

        return list
    }

    open fun first(): T? {
        // Forces a limit of 1 only for this execute and restores the previous limit right after
        // it, so the builder keeps its own limit; if execute throws, the limit stays at 1.
        val oldMaxResults = queryBuilder.maxResults
        queryBuilder.setMaxResults(1)

        val cursor = queryBuilder.execute()

        queryBuilder.setMaxResults(oldMaxResults)

        cursor.moveToFirst()
        // Null when no row matches, in which case eager loading is skipped.
        val row = if (!cursor.isAfterLast) createEntityFromCursor(cursor) else null
        cursor.close()

        if (row != null) {
            for (r in relationshipToEagerLoad) {
                // Wraps the single row in a list to reuse the batched loading path.
                eagerLoad(listOf(row), r)
            }
        }

        return row
    }
}
