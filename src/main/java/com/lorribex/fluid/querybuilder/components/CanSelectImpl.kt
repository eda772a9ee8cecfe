/*
 * Collects selected columns in call order along with a distinct flag. toSql renders only the
 * column list, and the flag is left for callers to read.
 */
package com.lorribex.fluid.querybuilder.components

class CanSelectImpl<T> : HasThisRef<T>(), CanSelect<T> {

  private val _selectedColumns = ArrayList<CanSelect.SelectedColumn>()
  /**
   * Returns a copy, so changes made outside do not reach the builder.
   */
  val selectedColumns get() = ArrayList(_selectedColumns)

  var distinct = false

  override fun select(column: String, alias: String?): T {
    _selectedColumns.add(CanSelect.SelectedColumn(column, alias))
    return thisRef
  }

  override fun select(vararg columns: String): T {
    columns.forEach {
      _selectedColumns.add(CanSelect.SelectedColumn(it))
    }
    return thisRef
  }

  override fun clearSelect(): T {
    _selectedColumns.clear()
    return thisRef
  }

  override fun distinct(distinct: Boolean): T {
    this.distinct = distinct
    return thisRef
  }

  fun toSql(): String {
    // With no columns the list falls back to "*". select("id") then select("name", "n") gives "id,
    // name AS n".
    if (_selectedColumns.isEmpty()) return "*"

    val l = ArrayList<String>()
    _selectedColumns.forEach {
      if (it.alias != null) {
        l.add("${it.column} AS ${it.alias}")
      } else {
        l.add(it.column)
      }
    }

    return l.joinToString(", ")
  }
}
