/*
 * Zero-argument callback that passes its activity to EventEditActivity.deleteEvent when it is
 * invoked.
 */
package com.ixvaza.firehousescheduler.activities

internal class DeleteFromDialogAction(
        private val activity: EventEditActivity
) : () -> Unit {
    override fun invoke() {
        EventEditActivity.deleteEvent(activity)
    }
}
