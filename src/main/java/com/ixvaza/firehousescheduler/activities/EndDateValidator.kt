/*
 * Checks a repeat end date against the start date held by another input. It adds an error to the
 * given result and returns that same result object.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.validation.ValidationResult
import org.joda.time.DateTime

class EndDateValidator(private val startDate: DateInput?): Function2<DateTime?, com.ixvaza.firehousescheduler.forms.validation.ValidationResult, com.ixvaza.firehousescheduler.forms.validation.ValidationResult> {
    override fun invoke(p1: DateTime?, result: com.ixvaza.firehousescheduler.forms.validation.ValidationResult): com.ixvaza.firehousescheduler.forms.validation.ValidationResult {
        // A null end date skips the check and passes.
        if (p1 != null) {
            // The comparison uses DateUtils.endOfDay of the end date, not the raw value. It throws
            // if no start input was given, and Joda compares against the current time if the start
            // value is null.
            if (DateUtils.endOfDay(p1).isAfter(startDate!!.value))
                return result;
            else {
                result.addError("Repeat end date must be later than event start date")
                return result;
            }
        }
        return result;
    }

}
