/*
 * Moves the end date to one day after the start for all-day events, or one hour after otherwise.
 * It does this only when the end is missing, earlier than the start, or equal to it without all
 * day.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput

class MoveEndAfterStart(val form: Form, val iStartDate: DateInput, val iAllDay: SwitchInput) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        //Move the end date after the start date if it is missing, earlier, or equal (unless all day)
        val iEndDate = form.findInputByTag(EventEditActivity.FORM_TAG_END_DATE) as DateInput?;
        // Keeps the end when it is after the start, or equal to it while all day is on. For
        // example, a 9:00 start and 9:00 end without all day moves the end to 10:00. A null start
        // keeps any existing end.
        if (iEndDate != null && iEndDate.value != null &&
                (!(iStartDate.value?.isAfter(iEndDate.value) ?: false) &&
                        (!(iStartDate.value?.isEqual(iEndDate.value) ?: false ) || iAllDay.value)))
            return;
        // If no end input is found, both assignments do nothing.
        if (iAllDay.value)
            iEndDate?.value = iStartDate.value?.plusDays(1);
        else
            iEndDate?.value = iStartDate.value?.plusHours(1);
    }
}
