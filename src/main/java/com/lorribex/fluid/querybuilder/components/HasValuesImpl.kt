/*
 * Stores column values by name. value and values overwrite existing keys, with values merging a
 * whole map, and the values property hands out a copy.
 */
package com.lorribex.fluid.querybuilder.components

class HasValuesImpl<T> : HasThisRef<T>(), HasValues<T> {

  private val _values = HashMap<String, String?>()
  val values: Map<String, String?> get() = HashMap(_values)

  override fun value(column: String, value: String?): T {
    _values[column] = value
    return thisRef
  }

  override fun values(values: Map<String, String?>): T {
    _values.putAll(values)
    return thisRef
  }

  override fun clearValues(): T {
    _values.clear()
    return thisRef
  }

}
