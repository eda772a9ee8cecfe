/*
 * Result of a sync pull: success, optional error details, the transactions received, the last
 * transaction id, and whether more remain.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

data class SyncPullResponse(
        val success: Boolean,
        val syncErrorCode: String?,
        val errorDescription: String?,
        val lastTransactionId: Long,
        val transactions: List<SyncTransaction>,
        val hasMoreTransactions: Boolean
)
