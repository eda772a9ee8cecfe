/*
 * Builds and runs a SQL UPDATE statement through a fluent chain. Targeting, WHERE filtering and
 * extra named parameters are delegated to component objects, and SET pairs are kept in a values
 * component. The init block points every component's thisRef at this builder, so delegated calls
 * return the builder. toSqlFragment assembles the target, the SET pairs and an optional WHERE
 * clause into one SQL string with a map of named parameters. execute then runs that fragment
 * through extractParameters, logs it and executes it on the connection.
 */
package com.lorribex.fluid.querybuilder

import com.lorribex.fluid.DatabaseConnection
import com.lorribex.fluid.Fluid
import com.lorribex.fluid.querybuilder.components.CanFilter
import com.lorribex.fluid.querybuilder.components.CanFilterImpl
import com.lorribex.fluid.querybuilder.components.CanTarget
import com.lorribex.fluid.querybuilder.components.CanTargetImpl
import com.lorribex.fluid.querybuilder.components.HasParameters
import com.lorribex.fluid.querybuilder.components.HasParametersImpl
import com.lorribex.fluid.querybuilder.components.HasValuesImpl

class UpdateQueryBuilder(
    table: String,
    alias: String?,
    private val canTarget: CanTargetImpl<UpdateQueryBuilder>,
    private val canFilter: CanFilterImpl<UpdateQueryBuilder>,
    private val hasValues: HasValuesImpl<UpdateQueryBuilder>,
    private val hasParameters: HasParametersImpl<UpdateQueryBuilder>,
) : BaseQueryBuilder(),
    CanTarget<UpdateQueryBuilder> by canTarget,
    CanFilter<UpdateQueryBuilder> by canFilter,
    HasParameters<UpdateQueryBuilder> by hasParameters
{
    // Component methods return thisRef, so every reference must point at this builder before any
    // chained call; the target is set only after that.
    init {
        canTarget.thisRef = this
        canFilter.thisRef = this
        hasValues.thisRef = this
        hasParameters.thisRef = this
        canTarget.from(table, alias)
    }

    override fun connection(connectionName: String?): UpdateQueryBuilder {
        super.connection(connectionName)
        return this
    }

    override fun connection(connection: DatabaseConnection): UpdateQueryBuilder {
        super.connection(connection)
        return this
    }

    // The column name is inserted into the SQL as written, while the value, null included, is
    // bound through a placeholder.
    fun set(column: String, value: String?): UpdateQueryBuilder {
        hasValues.value(column, value)
        return this
    }

    fun set(values: Map<String, String?>): UpdateQueryBuilder {
        hasValues.values(values)
        return this
    }

    override fun toSqlFragment(): SqlFragment {
        val sql = mutableListOf<String>()
        val params = hashMapOf<String, String?>()
        // An UPDATE with no SET pairs is rejected before any SQL is built.
        if (hasValues.values.isEmpty()) {
            throw RuntimeException("No values")
        }

        // Extra parameters are copied first, so a SET or filter parameter with the same key
        // overwrites them.
        hasParameters.parameters.forEach {
            params[it.key] = it.value
        }

        sql.add("UPDATE ${canTarget.toSql()} SET")

        val pairs = mutableListOf<String>()
        // Each value gets a fresh placeholder, e.g. set("name", "x") yields "name = :__ph__7" with
        // params["__ph__7"] = "x".
        hasValues.values.forEach {
            val key = Util.generatePlaceholder()
            pairs.add("${it.key} = :${key}")
            params[key] = it.value
        }
        sql.add(pairs.joinToString(", "))

        // WHERE is added only when the filter has conditions, and its parameters are merged in.
        canFilter.toSqlFragment()?.let {
            sql.add("WHERE ${it.sql}")
            if (it.parameters != null) {
                it.parameters.forEach { params[it.key] = it.value }
            }
        }

        // Parts are joined with spaces, e.g. "UPDATE <target> SET a = :__ph__0, b = :__ph__1 WHERE
        // (c = :__ph__2)".
        return SqlFragment(sql.joinToString(" "), params)
    }

    // The fragment is rebuilt on each call, so repeated executions get new placeholder names.
    fun execute(): Int {
        val fragment = extractParameters(toSqlFragment())
        Fluid.logSql(fragment.sql, fragment.paramValues)
        return connection.createStatement(fragment.sql, fragment.paramValues).executeUpdateDelete()
    }
}

/**
 * Each builder gets its own fresh components, so separate builders share no filter or value state.
 */
fun update(table: String, alias: String? = null): UpdateQueryBuilder {
    return UpdateQueryBuilder(table, alias, CanTargetImpl(), CanFilterImpl(), HasValuesImpl(), HasParametersImpl())
}
