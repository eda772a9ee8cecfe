package com.lorribex.fluid.querybuilder

import com.lorribex.fluid.DatabaseConnection
import com.lorribex.fluid.DatabaseRepository

/**
 * Runs on the connection set with connection(), or on the default connection.
 */
abstract class BaseQueryBuilder {

    class Statement(val sql: String, val paramValues: Array<String?>)

    private var connectionName: String? = null
    private var _connection: DatabaseConnection? = null

    val connection: DatabaseConnection
        get() = _connection ?: DatabaseRepository.requireConnection(connectionName)

    open fun connection(connectionName: String?): BaseQueryBuilder {
        this.connectionName = connectionName
        this._connection = null
        return this
    }

    open fun connection(connection: DatabaseConnection): BaseQueryBuilder {
        this._connection = connection
        return this
    }

    abstract fun toSqlFragment(): SqlFragment

    /**
     * Turns each ":name" placeholder into "?" and lists the named values in the same order.
     */
    protected fun extractParameters(fragment: SqlFragment): Statement {
        val values = ArrayList<String?>()
        val sql = Regex(":(\\w+)").replace(fragment.sql) {
            values.add(fragment.parameters?.get(it.groupValues[1]))
            "?"
        }
        return Statement(sql, values.toTypedArray())
    }
}
