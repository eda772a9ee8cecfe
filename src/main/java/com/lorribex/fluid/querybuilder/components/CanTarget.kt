/*
 * Fluent capability naming the single table a query reads from, optionally aliased.
 */
package com.lorribex.fluid.querybuilder.components

interface CanTarget<T> {
  class TargetedTable(
          val table: String,
          val alias: String? = null
  ) {
    fun getSafeAlias() = alias ?: table
  }

  fun from(table: String, alias: String? = null): T
}
