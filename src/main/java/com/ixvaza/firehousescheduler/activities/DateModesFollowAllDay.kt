package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput

/**
 * Keeps the start and end pickers in step with the all-day switch: date only
 * when on, date and time when off.
 */
class DateModesFollowAllDay(val form: Form, val iAllDay: SwitchInput) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        // The cast is non-null, so a form without a DateInput at this tag throws here.
        val iStartDate = form.findInputByTag(EventEditActivity.FORM_TAG_START_DATE) as DateInput;
        iStartDate.mode = if (iAllDay.value) DateInput.Mode.DATE else DateInput.Mode.DATETIME;
        val iEndDate = form.findInputByTag(EventEditActivity.FORM_TAG_END_DATE) as DateInput;
        iEndDate.mode = if (iAllDay.value) DateInput.Mode.DATE else DateInput.Mode.DATETIME;
    }
}
