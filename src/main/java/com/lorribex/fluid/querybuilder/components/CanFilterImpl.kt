/*
 * Gives a builder WHERE support by forwarding every filter call to a single composite and
 * returning thisRef, so the chain stays on the builder.
 */
package com.lorribex.fluid.querybuilder.components

import com.lorribex.fluid.querybuilder.SqlFragment

class CanFilterImpl<T> : HasThisRef<T>(), CanFilter<T> {
    /**
     * All top-level calls are combined with AND; an OR needs a nested or() group passed to
     * where(expr).
     */
    private var whereExpression: CanFilter.CompositeExpression = and()

    /**
     * Null means no condition was added, and callers then omit the WHERE keyword.
     */
    fun toSqlFragment(): SqlFragment? {
        if (this.whereExpression.isEmpty()) {
            return null
        }

        return whereExpression.toSqlFragment()
    }

    override fun where(sql: String): T {
        whereExpression.where(sql)
        return thisRef
    }

    override fun where(column: String, value: String): T {
        whereExpression.where(column, value)
        return thisRef
    }

    override fun where(sql: String, vararg params: Pair<String, String>): T {
        whereExpression.where(sql, *params)
        return thisRef
    }

    override fun where(sql: String, params: Map<String, String>?): T {
        whereExpression.where(sql, params)
        return thisRef
    }

    override fun where(expr: CanFilter.Expression): T {
        whereExpression.where(expr)
        return thisRef
    }

    override fun whereNull(column: String): T {
        whereExpression.whereNull(column)
        return thisRef
    }

    override fun whereNotNull(column: String): T {
        whereExpression.whereNotNull(column)
        return thisRef
    }

    override fun whereIn(column: String, values: Iterable<String>): T {
        whereExpression.whereIn(column, values)
        return thisRef
    }
}
