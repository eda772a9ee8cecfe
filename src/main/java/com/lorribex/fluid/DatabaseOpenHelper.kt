/*
 * Adapts SQLiteOpenHelper to a DatabaseConnection: it takes the file name and version from the
 * connection and forwards the create and upgrade callbacks to it without the SQLiteDatabase
 * argument.
 */
package com.lorribex.fluid

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

open class DatabaseOpenHelper(val connection: DatabaseConnection, context: Context,
                         factory: SQLiteDatabase.CursorFactory?
) : SQLiteOpenHelper(context, connection.databaseName, factory, connection.databaseVersion) {

    override fun onCreate(db: SQLiteDatabase?) {
        connection.onCreate()
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        connection.onUpgrade(oldVersion, newVersion)
    }

    override fun onConfigure(db: SQLiteDatabase?) {}

}
