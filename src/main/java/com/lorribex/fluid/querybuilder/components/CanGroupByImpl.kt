/*
 * Keeps GROUP BY columns in call order, appends on each groupBy and empties on clearGroupBy.
 */
package com.lorribex.fluid.querybuilder.components

class CanGroupByImpl<T>: HasThisRef<T>(), CanGroupBy<T> {
    private val _groupColumns: ArrayList<String> = ArrayList()
    fun getGroupColumns(): List<String> {
        // Returns a copy, so callers cannot change the stored columns.
        return ArrayList(_groupColumns)
    }

    override fun groupBy(vararg column: String): T {
        _groupColumns.addAll(column)
        return thisRef
    }

    override fun clearGroupBy(): T {
        _groupColumns.clear()
        return thisRef
    }

    /**
     * Null when there are no columns, otherwise "a, b".
     */
    fun toSql(): String? {
        return if (_groupColumns.size == 0) {
            null
        } else {
            _groupColumns.joinToString(", ")
        }
    }

}
