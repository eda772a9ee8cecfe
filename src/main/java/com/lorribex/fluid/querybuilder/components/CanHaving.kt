/*
 * Declares fluent HAVING calls, each with optional named parameters.
 */
package com.lorribex.fluid.querybuilder.components

interface CanHaving<T> {
    fun having(sql: String, params: Map<String, String>?): T
    fun having(expr: CanFilter.Expression, params: Map<String, String>?): T
}
