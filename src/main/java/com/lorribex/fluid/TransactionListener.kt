package com.lorribex.fluid

/**
 * Told by DatabaseConnection.transaction about each step of a transaction.
 */
interface TransactionListener {
    fun onAfterBegin()
    fun onBeforeCommit()
    fun onAfterCommit()
    fun onAfterRollback()
}
