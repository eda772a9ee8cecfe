/*
 * No-argument wrapper whose invocation just calls the supplied success callback.
 */
package com.ixvaza.firehousescheduler.services

internal class RemoveEventNotifySuccessOnDelete(
        private val onSuccess: ()->Unit): ()->Unit {

    override fun invoke() {
        onSuccess()
    }

}
