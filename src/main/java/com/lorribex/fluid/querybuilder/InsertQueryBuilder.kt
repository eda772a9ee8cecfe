/*
 * Builds an INSERT statement from the column and value pairs held by the delegated HasValues
 * component, and runs it on the builder's connection. toSqlFragment turns each pair into a column
 * name and a named placeholder. execute passes that fragment through extractParameters, logs it
 * and calls executeInsert.
 */
package com.lorribex.fluid.querybuilder

import com.lorribex.fluid.DatabaseConnection
import com.lorribex.fluid.Fluid
import com.lorribex.fluid.querybuilder.components.HasValues
import com.lorribex.fluid.querybuilder.components.HasValuesImpl

class InsertQueryBuilder(
    var table: String?,
    private val hasValues: HasValuesImpl<InsertQueryBuilder>
) : BaseQueryBuilder(), HasValues<InsertQueryBuilder> by hasValues {
    init {
        // The component receives this builder as thisRef before any delegated call can reach it.
        hasValues.thisRef = this
    }

    /**
     * Both connection overloads narrow the return type to InsertQueryBuilder, so chained calls
     * keep the insert methods.
     */
    override fun connection(connectionName: String?): InsertQueryBuilder {
        super.connection(connectionName)
        return this
    }

    override fun connection(connection: DatabaseConnection): InsertQueryBuilder {
        super.connection(connection)
        return this
    }

    fun into(table: String) = apply { this.table = table }

    /**
     * If the placeholders come out as p1 and p2, values {name: "a", age: "3"} give INSERT INTO t
     * (name, age) VALUES (:p1, :p2) with parameters {p1: "a", p2: "3"}; the table and column names
     * are inserted as text.
     */
    override fun toSqlFragment(): SqlFragment {
        val fields = mutableListOf<String>()
        val placeholders = mutableListOf<String>()
        val parameters = mutableMapOf<String, String?>()

        if (table == null) {
            throw RuntimeException("No table set")
        }

        // An empty map throws here instead of producing "()".
        if (this.hasValues.values.isEmpty()) {
            throw RuntimeException("No values")
        }

        for ((key, value) in this.hasValues.values) {
            val placeholder = Util.generatePlaceholder()
            fields.add(key)
            placeholders.add(":$placeholder")
            parameters[placeholder] = value
        }

        val sql = "INSERT INTO $table (${fields.joinToString(", ")}) VALUES (${
            placeholders.joinToString(
                ", "
            )
        })"
        return SqlFragment(sql, parameters)
    }

    fun execute(): Long {
        if (table == null) {
            throw RuntimeException("No table set")
        }

        val statement = extractParameters(toSqlFragment())
        Fluid.logSql(statement.sql, statement.paramValues)
        return this.connection.createStatement(statement.sql, statement.paramValues)
            .executeInsert()
    }
}

/**
 * The table may stay null here and be set later with into; building the SQL throws if it is still
 * null.
 */
fun insert(table: String? = null) = InsertQueryBuilder(table, HasValuesImpl())
