/*
 * Exception-taking adapter that passes each exception unchanged to the given Throwable callback.
 */
package com.ixvaza.firehousescheduler.services

internal class RemoveEventNotifyErrorOnDelete(
        private val onError: (Throwable)->Unit): (java.lang.Exception)->Unit {

    override fun invoke(ex: java.lang.Exception) {
        onError(ex)
    }

}
