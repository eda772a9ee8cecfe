package com.lorribex.fluid

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

/**
 * One SQLite database, its entity model and its transaction hooks, registered by name in
 * DatabaseRepository.
 */
interface DatabaseConnection {

    /**
     * A unique name that identifies a DatabaseConnection uniquely within the
     * DatabaseRepository structure
     */
    val connectionName: String

    /**
     * The file name of the SQLite database
     */
    val databaseName: String?

    /**
     * The version of the client's database structure.
     *
     * Every time you modify the structure of your database you need to increment the databaseVersion number.
     *
     * The onUpgrade method in DatabaseConnection will be called where you can compare the old database version with
     * the current database version and run your delta changes.
     */
    val databaseVersion: Int

    /**
     * The model structure that holds the database entity definitions.
     */
    val model: Model

    /**
     * The absolute filename of the current database
     */
    val databasePath: String

    /**
     * Prepares the database connection to be used.
     *
     * Calls onConfigure the first time it is invoked.
     */
    fun initialize(): DatabaseConnection

    /**
     * Releases the open database handle. In BaseDatabaseConnection a later query opens the
     * database again and onConfigure is not run again.
     */
    fun close()

    /**
     * Registers transformers in the model to enable conversions of complex types.
     *
     * See: DateTimeTransformer, BooleanTransformer
     */
    fun onConfigure()

    /**
     * Called by the DatabaseOpenHelper.onCreate callback.
     *
     * See the SQLiteOpenHelper documentation.
     */
    fun onCreate()

    /**
     * Called by the DatabaseOpenHelper.onUpgrade callback.
     *
     * See the SQLiteOpenHelper documentation.
     */
    fun onUpgrade(oldVersion: Int, newVersion: Int)

    /**
     * Run multiple SQL queries securely in a database transaction.
     *
     * The success callback will be executed if all the queries are correctly executed and the commit is successful.
     *
     * The error callback will be executed otherwise.
     *
     */
    fun transaction(body: () -> Unit, success: (() -> Unit)? = null, error: ((Exception) -> Unit)? = null)

    /**
     * Create a SQLiteStatement instance prepared for the current database connection
     */
    fun createStatement(sql: String, paramValues: Array<String?>): SQLiteStatement

    /**
     * Listeners are told when each transaction() call begins, just before it commits, after it
     * commits and after it rolls back. They are called in the order they were added.
     */
    fun addTransactionListener(listener: TransactionListener)


    /**
     * Run a raw SQL SELECT query that returns a Cursor with the specified arguments
     */
    fun rawQuery(sql: String, paramValues: Array<String?>): Cursor

    /**
     * Run a raw SQL UPDATE query that does not return data
     */
    fun execSql(sql: String)

}
