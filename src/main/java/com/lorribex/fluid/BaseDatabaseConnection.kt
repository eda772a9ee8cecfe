/*
 * Wraps one SQLite database behind the DatabaseConnection interface and opens it lazily through a
 * DatabaseOpenHelper that calls back into this object's onCreate and onUpgrade. Every query,
 * statement and transaction goes through getDatabase, which reuses one cached handle until close
 * drops it. initialize must run before use so that onConfigure registers the Boolean and DateTime
 * transformers on the model. transaction drives the registered listeners through begin,
 * before-commit, after-commit and rollback hooks.
 */
package com.lorribex.fluid

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import com.lorribex.fluid.transformers.BooleanTransformer
import com.lorribex.fluid.transformers.DateTimeTransformer

/**
 * A base structure for Fluid Database Connections.
 */
open class BaseDatabaseConnection (
        protected val context: Context,
        override val connectionName: String,
        override val databaseName: String?,
        protected val factory: SQLiteDatabase.CursorFactory?,
        override val databaseVersion: Int
) : DatabaseConnection {

    companion object {
        const val TAG = "DatabaseConnection"
    }

    protected var initialized = false
    protected val transactionListeners = ArrayList<TransactionListener>()
    /**
     * Built on first access and kept for the object's life, so it outlives close; only the
     * database handle is reopened.
     */
    open val openHelper: DatabaseOpenHelper by lazy { DatabaseOpenHelper(this, context, factory) }
    protected var _database: SQLiteDatabase? = null
    /**
     * Opening the writable database on the first call is what makes SQLiteOpenHelper create or
     * upgrade the file and invoke onCreate or onUpgrade.
     */
    protected fun getDatabase(): SQLiteDatabase {
        if (_database == null) {
            _database = openHelper.writableDatabase
        }
        return _database!!
    }

    override val model by lazy {
        Model()
    }

    /**
     * Computed once, so reading it opens the database if nothing else has yet.
     */
    override val databasePath by lazy {
        getDatabase().path!!
    }

    override fun initialize(): DatabaseConnection {
        // The flag makes repeated calls return without registering the transformers a second time.
        if (!initialized) {
            initialized = true
            onConfigure()
        }
        return this
    }

    override fun close() {
        _database?.close()
        // Clearing the handle lets the next getDatabase call reopen through openHelper.
        _database = null
    }

    override fun onConfigure() {
        this.model.registerTransformer(BooleanTransformer())
        this.model.registerTransformer(DateTimeTransformer())
    }

    /**
     * Run multiple SQL queries securely in a database transaction.
     *
     * The success callback will be executed if all the queries are correctly executed and the commit is successful.
     *
     * The error callback will be executed otherwise.
     *
     */
    override fun transaction(body: () -> Unit, success: (() -> Unit)?, error: ((Exception) -> Unit)?) {
        // Marks that endTransaction already ran with the success flag set, so the catch block
        // neither ends the transaction twice nor reports a rollback after a commit.
        var ended = false
        try {

            getDatabase().beginTransaction()

            onTransactionBegin()

            body()

            onTransactionBeforeCommit()

            getDatabase().setTransactionSuccessful()

            // The transaction ends here, before the after-commit listeners and the success
            // callback run, so an exception they throw still reaches error but causes no rollback.
            getDatabase().endTransaction()
            ended = true

            onTransactionAfterCommit()

            if (success != null) {
                success()
            }

        } catch (e: Exception) {

            Log.e(TAG, "Database Transaction Error", e)

            if (!ended) {
                // Ending without setTransactionSuccessful discards every change made in body.
                getDatabase().endTransaction()

                onTransactionRollback()
            }

            if (error != null) {
                error(e)
            }

        }
    }

    protected fun onTransactionBegin() {
        for (it in transactionListeners) {
            it.onAfterBegin()
        }
    }

    protected fun onTransactionBeforeCommit() {
        for (it in transactionListeners) {
            it.onBeforeCommit()
        }
    }

    protected fun onTransactionAfterCommit() {
        for (it in transactionListeners) {
            it.onAfterCommit()
        }
    }

    protected fun onTransactionRollback() {
        for (it in transactionListeners) {
            it.onAfterRollback()
        }
    }

    /**
     * Create a SQLiteStatement instance prepared for the current database connection
     */
    override fun createStatement(sql: String, paramValues: Array<String?>): SQLiteStatement {

        val stmt = getDatabase().compileStatement(sql)

        // SQLite parameters are numbered from 1, so the array element at index 0 binds to the
        // first ?, index 1 binds to the second, and a null element binds SQL NULL.
        paramValues.forEachIndexed { index, any ->
            if (any == null) {
                stmt.bindNull(index + 1)
            } else {
                stmt.bindString(index + 1, any)
            }
        }

        return stmt
    }

    override fun addTransactionListener(listener: TransactionListener) {
        transactionListeners.add(listener)
    }


    /**
     * Run a raw SQL SELECT query that returns a Cursor with the specified arguments
     */
    override fun rawQuery(sql: String, paramValues: Array<String?>): Cursor {
        return getDatabase().rawQuery(sql, paramValues)
    }

    /**
     * Run a raw SQL UPDATE query that does not return data
     */
    override fun execSql(sql: String) {
        getDatabase().execSQL(sql)
    }

    override fun onCreate() {}

    override fun onUpgrade(oldVersion: Int, newVersion: Int) {}

}
