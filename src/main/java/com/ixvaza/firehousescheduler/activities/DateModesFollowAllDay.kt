package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput

/**
 * Keeps the start (tag 140) and end (tag 160) pickers in step with the all-day switch: date only
 * when on, date and time when off.
 */
class DateModesFollowAllDay(val form: Form, val iAllDay: SwitchInput) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        // The cast is non-null, so a form without a DateInput at this tag throws here.
        val iStartDate = form.findInputByTag(140) as (DateInput);
        iStartDate.mode = if (iAllDay.value) DateInput.Mode.DATE else DateInput.Mode.DATETIME;
        val iEndDate = form.findInputByTag(160) as (DateInput);
        iEndDate.mode = if (iAllDay.value) DateInput.Mode.DATE else DateInput.Mode.DATETIME;
    }
}
