/*
 * Save-failure callback that ignores the exception and shows a generic alert saying the event
 * could not be saved.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.common.Util

internal class OnValidSaveErrorHandler(
        private val activity: EventEditActivity
): (Exception) -> Unit {
    override fun invoke(it: Exception) {
        Util.showAlert(activity, "Error", "There was an error saving your event")
    }
}
