/*
 * Keeps order columns in call order, and the orderColumns getter hands out a copy.
 */
package com.lorribex.fluid.querybuilder.components

class CanOrderByImpl<T> : HasThisRef<T>(), CanOrderBy<T> {

  val _orderColumns = ArrayList<CanOrderBy.OrderColumn>()

  val orderColumns: List<CanOrderBy.OrderColumn> get() = ArrayList<CanOrderBy.OrderColumn>(_orderColumns)

  override fun orderBy(column: String, direction: CanOrderBy.SortDirection): T {
    _orderColumns.add(CanOrderBy.OrderColumn(column, direction))
    return thisRef
  }

  override fun clearOrderBy(): T {
    _orderColumns.clear()
    return thisRef
  }

  fun toSql(): String? {
    // Returning null rather than "" lets callers leave out the whole clause. orderBy("a") then
    // orderBy("b", DESC) gives "a ASC, b DESC".
    if (_orderColumns.isEmpty()) return null
    return _orderColumns.map { "${it.column} ${it.direction.value}" }.joinToString(", ")
  }
}
