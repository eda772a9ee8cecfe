/*
 * Describes a fluent join capability whose methods return the owner type T so that calls chain. It
 * also defines join records that each render their own clause. Each record keeps the alias it
 * hangs off, so a join can be nested under an earlier join.
 */
package com.lorribex.fluid.querybuilder.components

interface CanJoin<T> {
  enum class JoinType {
    INNER,
    LEFT,
    RIGHT
  }

  abstract class JoinedTable(val joinType: JoinType,
                             val fromAlias: String,
                             val join: String,
                             val alias: String? = null,
                             val condition: String?) {

    abstract val joinPrefix: String

    /**
     * Name that later joins use as their fromAlias: the alias if one is given, otherwise the
     * joined table text itself.
     */
    fun getSafeAlias() = alias ?: join

    /**
     * For example, "LEFT JOIN" with join "items", no alias and condition "items.oid = o.id"
     * renders "LEFT JOIN items ON items.oid = o.id". A null condition drops the ON part.
     */
    fun toSql(): String = StringBuilder().also { sb ->
      sb.append("$joinPrefix $join")
      if (alias != null) sb.append(" AS $alias")
      if (condition != null) sb.append(" ON $condition")
    }.toString()
  }

  class InnerJoinedTable(fromAlias: String, join: String, alias: String? = null, condition: String?) :
          JoinedTable(JoinType.INNER, fromAlias, join, alias, condition) {
    override val joinPrefix: String = "INNER JOIN"
  }

  class LeftJoinedTable(fromAlias: String, join: String, alias: String? = null, condition: String?) :
          JoinedTable(JoinType.LEFT, fromAlias, join, alias, condition) {
    override val joinPrefix: String = "LEFT JOIN"
  }

  class RightJoinedTable(fromAlias: String, join: String, alias: String? = null, condition: String?) :
          JoinedTable(JoinType.RIGHT, fromAlias, join, alias, condition) {
    override val joinPrefix: String = "RIGHT JOIN"
  }

  fun join(fromAlias: String, join: String, alias: String?, condition: String?): T
  fun innerJoin(fromAlias: String, join: String, alias: String?, condition: String?): T
  fun leftJoin(fromAlias: String, join: String, alias: String?, condition: String?): T
  fun rightJoin(fromAlias: String, join: String, alias: String?, condition: String?): T

  fun clearJoins(): T
}
