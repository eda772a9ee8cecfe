/*
 * Fluent ordering capability: each orderBy call records one column with a direction, ascending
 * unless stated.
 */
package com.lorribex.fluid.querybuilder.components

interface CanOrderBy<T> {
  class OrderColumn(val column: String?, val direction: SortDirection = SortDirection.ASC)
  enum class SortDirection(val value: String) {
    ASC("ASC"),
    DESC("DESC")
  }

  fun orderBy(column: String, direction: SortDirection = SortDirection.ASC): T
  fun clearOrderBy(): T
}
