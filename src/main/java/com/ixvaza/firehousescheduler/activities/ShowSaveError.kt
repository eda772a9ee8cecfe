/*
 * Ignores the exception's details and shows a fixed, non-cancelable alert, using the editing
 * activity as its Context.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Context
import com.ixvaza.firehousescheduler.common.Util
import kotlin.Unit
import kotlin.jvm.functions.Function1

class ShowSaveError(private val activity: EventEditActivity): Function1<Exception, Unit> {
    override fun invoke(err: Exception) {
        Util.showAlert((activity as Context)!!, "Error", "There was an error saving your event", false)
    }
}
