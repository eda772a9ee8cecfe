/*
 * Holds one target table, and each from call replaces the previous one.
 */
package com.lorribex.fluid.querybuilder.components

class CanTargetImpl<T> : HasThisRef<T>(), CanTarget<T> {

  private var _target: CanTarget.TargetedTable? = null
  val target get() = _target

  override fun from(table: String, alias: String?): T {
    _target = CanTarget.TargetedTable(table, alias)
    return thisRef
  }

  /**
   * Renders "users AS u" or just "users". Calling it before from throws a RuntimeException.
   */
  fun toSql(): String {
    _target?.let {
      val ret = if (it.alias != null) {
        "${it.table} AS ${it.alias}"
      } else {
        it.table
      }
      if (ret != null) return ret
    }
    throw RuntimeException("Target not set")
  }
}
