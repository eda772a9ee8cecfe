/*
 * Fluent column selection, taking one column with an optional alias or several at once, plus a
 * DISTINCT flag.
 */
package com.lorribex.fluid.querybuilder.components

interface CanSelect<T> {
  class SelectedColumn(val column: String, val alias: String? = null)
  fun select(column: String, alias: String? = null): T
  fun select(vararg columns: String): T
  fun distinct(distinct: Boolean): T
  fun clearSelect(): T
}
