/*
 * Declares fluent GROUP BY calls returning the owning builder type T.
 */
package com.lorribex.fluid.querybuilder.components

interface CanGroupBy<T> {
    fun groupBy(vararg column: String): T
    fun clearGroupBy(): T
}
