/*
 * A date picker dialog with an extra CLEAR button, so the user can remove a date instead of only
 * setting one. OK and CANCEL use the dialog's inherited click handling, while CLEAR reports
 * through the listener's added method.
 */
package com.ixvaza.firehousescheduler.common

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.DatePicker

class ClearableDatePickerDialog(context: Context, callBack: ClearableDatePickerDialogListener, year: Int, monthOfYear: Int,
                                dayOfMonth: Int) :
    DatePickerDialog(context, 0, callBack, year, monthOfYear, dayOfMonth), DialogInterface.OnClickListener {

    /**
     * Sending OK and CANCEL to the inherited onClick keeps the normal date-set behaviour. CLEAR
     * calls onDateClear with the picker.
     */
    init {
        setButton(DialogInterface.BUTTON_POSITIVE, "OK", this);
        setButton(DialogInterface.BUTTON_NEUTRAL, "CANCEL", this);
        setButton(DialogInterface.BUTTON_NEGATIVE, "CLEAR") {
                dialog, which -> callBack.onDateClear(datePicker)
            return@setButton }
        setIcon(0)
    }

    /**
     * A date-set listener that is also told when the user taps CLEAR.
     */
    interface ClearableDatePickerDialogListener : OnDateSetListener
    {
        fun onDateClear(view: DatePicker)
    }
}
