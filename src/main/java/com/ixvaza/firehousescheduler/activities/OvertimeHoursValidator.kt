/*
 * Checks overtime hours text and adds an error when the text is empty, zero or negative.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.validation.ValidationResult

object OvertimeHoursValidator : (Any?, ValidationResult) -> ValidationResult {
    override fun invoke(p1: Any?, result: ValidationResult): ValidationResult {
        val hours = p1 as String;
        // Text that does not parse, such as "abc", becomes 0.0 and so fails the positive check.
        if (hours.length == 0 || (hours.toDoubleOrNull() ?: 0.0) <= 0 )
            result.addError("Overtime Hours is required and must be positive");
        return result;
    }
}
