/*
 * Collects HAVING conditions into one AND composite, the same way CanFilterImpl handles WHERE, and
 * yields null when none were added.
 */
package com.lorribex.fluid.querybuilder.components

import com.lorribex.fluid.querybuilder.SqlFragment

class CanHavingImpl<T> : HasThisRef<T>(), CanHaving<T> {
    private var havingExpression: CanFilter.CompositeExpression = and()

    fun toSqlFragment(): SqlFragment? {
        if (this.havingExpression.isEmpty()) {
            return null
        }

        return havingExpression.toSqlFragment()
    }

    override fun having(sql: String, params: Map<String, String>?): T {
        havingExpression.where(sql, params)
        return thisRef
    }

    /**
     * Wraps expr so params are merged in each time it renders; on a shared key, params override
     * the expression's own parameters.
     */
    override fun having(expr: CanFilter.Expression, params: Map<String, String>?): T {
        havingExpression.where(object : CanFilter.Expression {
            override fun toSqlFragment() = expr.toSqlFragment().let { SqlFragment(it.sql, it.parameters.orEmpty() + params.orEmpty()) }
        })
        return thisRef
    }
}
