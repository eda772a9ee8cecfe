/*
 * Zero-argument callback that hands its activity to EventEditActivity.deleteEvent each time it
 * runs.
 */
package com.ixvaza.firehousescheduler.activities

internal class DeleteFromMenuAction(
        private val activity: EventEditActivity
) : () -> Unit {
    override fun invoke() {
        EventEditActivity.deleteEvent(activity)
    }
}
