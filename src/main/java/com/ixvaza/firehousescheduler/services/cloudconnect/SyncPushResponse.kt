/*
 * Result of a sync push: a success flag plus optional error code and description.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

data class SyncPushResponse(
        val success: Boolean,
        val syncErrorCode: String?,
        val errorDescription: String?
)
