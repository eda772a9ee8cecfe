/*
 * Zero-argument callback that calls EventEditActivity.deleteEvent with its activity when it is
 * invoked.
 */
package com.ixvaza.firehousescheduler.activities

internal class DeleteFromRetryAction(
        private val activity: EventEditActivity
) : () -> Unit {
    override fun invoke() {
        EventEditActivity.deleteEvent(activity)
    }
}
