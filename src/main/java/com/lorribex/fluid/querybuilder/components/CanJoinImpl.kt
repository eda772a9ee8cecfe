/*
 * Keeps join records in call order and renders them as a tree rooted at one alias. Each builder
 * method returns thisRef, which must be set beforehand.
 */
package com.lorribex.fluid.querybuilder.components

class CanJoinImpl<T> : HasThisRef<T>(), CanJoin<T> {

  val joinedTables = ArrayList<CanJoin.JoinedTable>()

  override fun join(fromAlias: String, join: String, alias: String?, condition: String?): T {
    // Delegates to innerJoin, so a plain join renders as INNER JOIN.
    innerJoin(fromAlias, join, alias, condition)
    return thisRef
  }

  override fun innerJoin(fromAlias: String, join: String, alias: String?, condition: String?): T {
    joinedTables.add(CanJoin.InnerJoinedTable(fromAlias, join, alias, condition))
    return thisRef
  }

  override fun leftJoin(fromAlias: String, join: String, alias: String?, condition: String?): T {
    joinedTables.add(CanJoin.LeftJoinedTable(fromAlias, join, alias, condition))
    return thisRef
  }

  override fun rightJoin(fromAlias: String, join: String, alias: String?, condition: String?): T {
    joinedTables.add(CanJoin.RightJoinedTable(fromAlias, join, alias, condition))
    return thisRef
  }

  override fun clearJoins(): T {
    joinedTables.clear()
    return thisRef
  }

  // Builds the joins hanging off the given alias, followed recursively by the joins of each joined table.
  fun getJoinSqlForTableAlias(fromAlias: String): String? {
    val l = ArrayList<String>()
    // Example: orders AS o is joined from u, then items is joined from o. Calling with u gives
    // "INNER JOIN orders AS o ON o.uid = u.id LEFT JOIN items ON items.oid = o.id", with each
    // join's children placed right after it. The result is null when nothing hangs off the alias.
    joinedTables.filter { it.fromAlias == fromAlias }.forEach { join ->
      l.add(join.toSql())
      getJoinSqlForTableAlias(join.getSafeAlias())?.let {
        l.add(it)
      }
    }
    return if (l.size == 0) null else l.joinToString(" ")
  }
}
