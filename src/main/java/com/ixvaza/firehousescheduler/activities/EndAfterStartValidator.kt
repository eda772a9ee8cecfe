/*
 * Checks that the end date-time comes after the start date-time. An equal end is allowed only when
 * the all-day switch is on.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.forms.validation.ValidationResult
import org.joda.time.DateTime

class EndAfterStartValidator(val iStartDate: DateInput, val iAllDay: SwitchInput) : (Any?, ValidationResult) -> ValidationResult {
    override fun invoke(p1: Any?, result: ValidationResult): ValidationResult {
        // A null end always fails. For example, with start and end both at 9:00, the check passes
        // only when all day is on.
        if (p1 == null || !((p1 as DateTime).isAfter(iStartDate.value) || p1.isEqual(iStartDate.value) && iAllDay.value))
            result.addError("End Date must be later than Start Date");
        return result;
    }
}
