package com.ixvaza.firehousescheduler.services

/**
 * An exception callback that discards every error passed to it.
 */
internal object IgnoreExceptionHandler: (Exception) -> Unit {
    override fun invoke(e: Exception) {
        // Errors are intentionally ignored
    }
}
