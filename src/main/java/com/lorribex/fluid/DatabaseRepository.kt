/*
 * Keeps a process-wide map of connections keyed by connectionName and tracks which one is the
 * default. addConnection registers and initializes a connection. getConnection and
 * requireConnection look one up, with a null name meaning the default, and clear closes all of
 * them.
 */
package com.lorribex.fluid

/**
 * This object holds all the DatabaseConnection instances and manages database tasks such as closing connections by
 * the end of the database lifecycle.
 */
object DatabaseRepository {

    val DEFAULT = "default"
    private var defaultConnectionName: String? = null
    private val connections by lazy { HashMap<String, DatabaseConnection>() }

    fun getDefaultConnection() =
        if (defaultConnectionName != null) getConnection(defaultConnectionName!!)
        else null

    fun addConnection(connection: DatabaseConnection, default: Boolean = false): DatabaseConnection {

        if (connections.containsKey(connection.connectionName)) {
            throw RuntimeException("Connection name already registered (${connection.connectionName})")
        }

        connections[connection.connectionName] = connection

        // The first connection added becomes the default; a later one replaces it only when
        // default is true.
        if (defaultConnectionName == null || default) {
            defaultConnectionName = connection.connectionName
        }

        connection.initialize()
        return connection
    }

    fun getConnection(name: String?): DatabaseConnection? {
        if (name == null) return getDefaultConnection()
        return connections[name]
    }

    fun requireConnection(name: String?): DatabaseConnection {
        val connection = getConnection(name)
        // Throws for an unknown name, or for null when no default is set.
        if (connection == null) {
            throw RuntimeException("Could not get database connection (name = $name)")
        }
        return connection
    }

    fun setDefaultConnection(name: String) {
        // The name isn't checked here; an unregistered name makes getDefaultConnection return
        // null.
        defaultConnectionName = name
    }

    fun clear() {
        connections.forEach { (_, it) ->
            it.close()
        }
        connections.clear()
        defaultConnectionName = null
    }

}
