/*
 * Reads typed, nullable values from a Cursor by column name and caches the name-to-index lookups.
 * forEntityClass gives every helper for the same entity class one shared map, so indexes found on
 * the first cursor are reused for later cursors of that class.
 */
package com.lorribex.fluid

import android.database.Cursor
import kotlin.reflect.KClass

class CursorHelper(val cursor: Cursor, val columnIndexes: HashMap<String, Int> = HashMap()) {

    companion object {
        private val cachedColumnIndexes = HashMap<KClass<*>, HashMap<String, Int>>()
        fun forEntityClass(entityClass: KClass<*>, cursor: Cursor): CursorHelper {
            if (cachedColumnIndexes[entityClass] == null) {
                cachedColumnIndexes[entityClass] = HashMap()
            }
            return CursorHelper(cursor, cachedColumnIndexes[entityClass]!!)
        }
    }

    /**
     * A name missing from the cursor throws instead of returning -1, and only successful lookups
     * are cached.
     */
    fun getColumnIndex(column: String): Int {

        if (columnIndexes.contains(column)) {
            return columnIndexes[column]!!
        }

        val index = cursor.getColumnIndex(column)
        if (index == -1) {
            throw RuntimeException("Column not found ($column)")
        }
        columnIndexes[column] = index
        return index

    }

    fun intOrNull(column: String): Int? {
        val index = getColumnIndex(column)
        if (cursor.isNull(index)) {
            return null
        }
        return cursor.getInt(index)
    }

    fun stringOrNull(column: String): String? {
        val index = getColumnIndex(column)
        if (cursor.isNull(index)) {
            return null
        }
        return cursor.getString(index)

    }

    fun longOrNull(column: String): Long? {
        val index = getColumnIndex(column)
        if (cursor.isNull(index)) {
            return null
        }
        return cursor.getLong(index)
    }

    fun booleanOrNull(column: String): Boolean? {
        val index = getColumnIndex(column)
        if (cursor.isNull(index)) {
            return null
        }
        // Only a stored 1 reads as true; 0, 2 or -1 all give false.
        return (cursor.getInt(index) == 1)
    }

    fun doubleOrNull(column: String): Double? {
        val index = getColumnIndex(column)
        if (cursor.isNull(index)) {
            return null
        }
        return cursor.getDouble(index)
    }

    /**
     * Also throws when the column is absent, because it resolves the index first.
     */
    fun isNull(column: String) = cursor.isNull(getColumnIndex(column))

}
