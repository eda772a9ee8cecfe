/*
 * Builds and runs a DELETE, delegating the table to a CanTargetImpl and the conditions to a
 * CanFilterImpl. toSqlFragment joins their SQL. execute turns it into a positional statement, logs
 * it through Fluid and runs it on the builder's connection.
 */
package com.lorribex.fluid.querybuilder

import com.lorribex.fluid.Fluid
import com.lorribex.fluid.querybuilder.components.CanFilter
import com.lorribex.fluid.querybuilder.components.CanFilterImpl
import com.lorribex.fluid.querybuilder.components.CanTarget
import com.lorribex.fluid.querybuilder.components.CanTargetImpl

/**
 * Builds a DELETE statement; without a condition every row of the table is deleted.
 */
class DeleteQueryBuilder(
    private val canTarget: CanTargetImpl<DeleteQueryBuilder>,
    private val canFilter: CanFilterImpl<DeleteQueryBuilder>,
) : BaseQueryBuilder(),
    CanTarget<DeleteQueryBuilder> by canTarget,
    CanFilter<DeleteQueryBuilder> by canFilter {
    init {
        // Both delegates get this builder as thisRef before any chained call can reach them.
        canTarget.thisRef = this
        canFilter.thisRef = this
    }

    /**
     * Overridden only to narrow the return type, so chaining keeps DeleteQueryBuilder's methods.
     */
    override fun connection(connectionName: String?): DeleteQueryBuilder {
        super.connection(connectionName)
        return this
    }

    override fun toSqlFragment(): SqlFragment {
        val fragment = canFilter.toSqlFragment() ?: return SqlFragment("DELETE FROM ${canTarget.toSql()}")
        return SqlFragment("DELETE FROM ${canTarget.toSql()} WHERE ${fragment.sql}", fragment.parameters)
    }

    /**
     * Returns the number of rows deleted.
     */
    fun execute(): Int {
        val statement = extractParameters(toSqlFragment())
        Fluid.logSql(statement.sql, statement.paramValues)
        return connection.createStatement(statement.sql, statement.paramValues).executeUpdateDelete()
    }
}

/**
 * Entry point: a fresh builder with its own empty target and filter.
 */
fun delete(): DeleteQueryBuilder = DeleteQueryBuilder(CanTargetImpl(), CanFilterImpl())
