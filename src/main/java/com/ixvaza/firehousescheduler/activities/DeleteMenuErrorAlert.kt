/*
 * Throwable callback that discards the error and shows the same generic deletion-failure alert on
 * the activity.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.common.Util

internal class DeleteMenuErrorAlert(
        private val activity: EventEditActivity
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Util.showAlert(activity, "Error", "There was an error deleting this event")
    }
}
