/*
 * Assembles a SELECT statement from nine delegated components, each holding one clause's state,
 * and runs it as a raw query that returns a Cursor. The init block gives every component this
 * builder as thisRef. toSqlFragment then reads the components in SQL clause order and joins the
 * pieces with spaces. It merges the bound parameters from HasParameters, the filter and the having
 * fragments into one map. execute converts the fragment with extractParameters, logs it and passes
 * it to the connection's rawQuery; select() creates a fresh builder.
 */
package com.lorribex.fluid.querybuilder

import android.database.Cursor
import com.lorribex.fluid.DatabaseConnection
import com.lorribex.fluid.Fluid
import com.lorribex.fluid.querybuilder.components.CanFilter
import com.lorribex.fluid.querybuilder.components.CanFilterImpl
import com.lorribex.fluid.querybuilder.components.CanGroupBy
import com.lorribex.fluid.querybuilder.components.CanGroupByImpl
import com.lorribex.fluid.querybuilder.components.CanHaving
import com.lorribex.fluid.querybuilder.components.CanHavingImpl
import com.lorribex.fluid.querybuilder.components.CanJoin
import com.lorribex.fluid.querybuilder.components.CanJoinImpl
import com.lorribex.fluid.querybuilder.components.CanLimit
import com.lorribex.fluid.querybuilder.components.CanLimitImpl
import com.lorribex.fluid.querybuilder.components.CanOrderBy
import com.lorribex.fluid.querybuilder.components.CanOrderByImpl
import com.lorribex.fluid.querybuilder.components.CanSelect
import com.lorribex.fluid.querybuilder.components.CanSelectImpl
import com.lorribex.fluid.querybuilder.components.CanTarget
import com.lorribex.fluid.querybuilder.components.CanTargetImpl
import com.lorribex.fluid.querybuilder.components.HasParameters
import com.lorribex.fluid.querybuilder.components.HasParametersImpl

class SelectQueryBuilder(
    private val canSelect: CanSelectImpl<SelectQueryBuilder>,
    private val canFilter: CanFilterImpl<SelectQueryBuilder>,
    private val canLimit: CanLimitImpl<SelectQueryBuilder>,
    private val canOrderBy: CanOrderByImpl<SelectQueryBuilder>,
    private val canGroupBy: CanGroupByImpl<SelectQueryBuilder>,
    private val hasParameters: HasParametersImpl<SelectQueryBuilder>,
    private val canTarget: CanTargetImpl<SelectQueryBuilder>,
    private val canJoin: CanJoinImpl<SelectQueryBuilder>,
    private val canHaving: CanHavingImpl<SelectQueryBuilder>
) : BaseQueryBuilder(),
    CanFilter<SelectQueryBuilder> by canFilter,
    CanSelect<SelectQueryBuilder> by canSelect,
    CanLimit<SelectQueryBuilder> by canLimit,
    CanOrderBy<SelectQueryBuilder> by canOrderBy,
    CanGroupBy<SelectQueryBuilder> by canGroupBy,
    HasParameters<SelectQueryBuilder> by hasParameters,
    CanTarget<SelectQueryBuilder> by canTarget,
    CanJoin<SelectQueryBuilder> by canJoin,
    CanHaving<SelectQueryBuilder> by canHaving {
    init {
        canFilter.thisRef = this
        canSelect.thisRef = this
        canLimit.thisRef = this
        canOrderBy.thisRef = this
        canGroupBy.thisRef = this
        hasParameters.thisRef = this
        canTarget.thisRef = this
        canJoin.thisRef = this
        canHaving.thisRef = this
    }

    override fun connection(connectionName: String?): SelectQueryBuilder {
        super.connection(connectionName)
        return this
    }

    override fun connection(connection: DatabaseConnection): SelectQueryBuilder {
        super.connection(connection)
        return this
    }

    /**
     * Read-only views of the limit component, null when no limit or offset has been set.
     */
    val maxResults: Int?
        get() = canLimit.maxResults
    val firstResult: Int?
        get() = canLimit.firstResult


    override fun toSqlFragment(): SqlFragment {
        val queryPieces = mutableListOf<String>()
        // Later puts overwrite earlier ones with the same key: explicit parameters first, then
        // WHERE, then HAVING.
        val queryParameters = mutableMapOf<String, String?>()

        // START: SELECT
        queryPieces.add("SELECT")
        // DISTINCT goes straight after SELECT, before the column list.
        if (canSelect.distinct) queryPieces.add("DISTINCT")

        // Suppose the target SQL is users, the columns are id, a filter gives age > :p with {p:
        // "18"}, the order is by id and maxResults is 5. The result is then SELECT id FROM users
        // WHERE age > :p ORDER BY id LIMIT 5 with {p: "18"}.
        queryPieces.add("${canSelect.toSql()} FROM ${canTarget.toSql()}")
        // END: SELECT

        for ((key, value) in hasParameters.parameters) queryParameters[key] = value

        // START: JOIN
        canTarget.target?.let { target ->
            canJoin.getJoinSqlForTableAlias(target.getSafeAlias())?.let {
                // JOIN text is added only when a target is set and canJoin returns SQL for that
                // target's safe alias.
                queryPieces.add(it)
            }
        }
        //END: JOIN

        // START: WHERE
        canFilter.toSqlFragment()?.let { fragment ->
            queryPieces.add("WHERE ${fragment.sql}")
            // A WHERE fragment without parameters still adds its SQL; only the merge step is
            // skipped.
            fragment.parameters?.let { params ->
                for ((key, value) in params) queryParameters[key] = value
            }
        }
        // END: WHERE

        // START: GROUP BY
        canGroupBy.toSql()?.let { queryPieces.add("GROUP BY $it") }
        // END: GROUP BY

        // START: HAVING
        canHaving.toSqlFragment()?.let { fragment ->
            queryPieces.add("HAVING ${fragment.sql}")
            // HAVING is added whenever its component returns a fragment, whether or not a GROUP BY
            // piece was added.
            fragment.parameters?.let { params ->
                for ((key, value) in params) queryParameters[key] = value
            }
        }
        // END: HAVING

        // START: ORDER BY
        canOrderBy.toSql()?.let { queryPieces.add("ORDER BY $it") }
        // END: ORDER BY

        // START: LIMIT
        if (canLimit.maxResults != null) queryPieces.add("LIMIT ${canLimit.maxResults!!}")
        else if (canLimit.firstResult != null) queryPieces.add("LIMIT -1")
        // With maxResults 10 and firstResult 20, the query ends with "LIMIT 10 OFFSET 20". OFFSET
        // is appended only when non-null; without maxResults it follows "LIMIT -1" (no bound).
        if (canLimit.firstResult != null) queryPieces.add("OFFSET ${canLimit.firstResult!!}")
        // END: LIMIT

        return SqlFragment(queryPieces.joinToString(" "), queryParameters)
    }

    /**
     * Each call rebuilds the SQL from the components' current state, so changes made after an
     * earlier execute take effect.
     */
    fun execute(): Cursor {
        val rawSql = extractParameters(toSqlFragment())
        Fluid.logSql(rawSql.sql, rawSql.paramValues)
        return this.connection.rawQuery(rawSql.sql, rawSql.paramValues)
    }
}

/**
 * The builder is built from fresh component instances, so no two builders share clause state.
 */
fun select(vararg columns: String): SelectQueryBuilder = SelectQueryBuilder(
    CanSelectImpl(),
    CanFilterImpl(),
    CanLimitImpl(),
    CanOrderByImpl(),
    CanGroupByImpl(),
    HasParametersImpl(),
    CanTargetImpl(),
    CanJoinImpl(),
    CanHavingImpl(),
).apply {
    // With no columns, select is not called and canSelect keeps whatever column list it starts
    // with.
    if (columns.isNotEmpty()) {
        select(*columns)
    }
}
