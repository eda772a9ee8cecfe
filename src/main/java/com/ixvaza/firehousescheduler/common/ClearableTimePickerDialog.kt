/*
 * A time picker dialog with an extra CLEAR button. OK and CANCEL use the inherited click handling,
 * and CLEAR calls the listener's onTimeClear.
 */
package com.ixvaza.firehousescheduler.common

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface

class ClearableTimePickerDialog(context: Context, callBack: ClearableTimePickerDialogListener, hourOfDay: Int, minute: Int,
                                is24HourView: Boolean) :
    TimePickerDialog(context, 0, callBack, hourOfDay, minute, is24HourView), DialogInterface.OnClickListener {

    init {
        setButton(DialogInterface.BUTTON_POSITIVE, "OK", this);
        setButton(DialogInterface.BUTTON_NEUTRAL, "CANCEL", this);
        // CLEAR passes no picker or time values; it only signals that the time was cleared.
        setButton(DialogInterface.BUTTON_NEGATIVE, "CLEAR") {
                dialog, which ->  callBack.onTimeClear()
        }
        setIcon(0)
    }

    interface ClearableTimePickerDialogListener : OnTimeSetListener
    {
        fun onTimeClear()
    }
}
