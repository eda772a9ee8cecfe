/*
 * Checks the total-hours text of the event form, wording the error by the selected event type's
 * stats unit so Days types ask for days. The type select is read on every call, so later type
 * changes are followed.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.validation.ValidationResult

class HoursValidator(val iEventType: SelectInput): (Any?, ValidationResult) -> ValidationResult {
    override fun invoke(p1: Any?, result: ValidationResult): ValidationResult {
        // With no type selected, or no stats unit set, the message falls back to Hours.
        val unit = (iEventType.value as EventTypeEntity?)?.statsUnit ?: EventTypeEntity.StatUnit.Hours;
        val message = if (unit == EventTypeEntity.StatUnit.Days) "Days is required and must be positive" else "Hours is required and must be positive";
        val totalHours = p1 as String;
        // Text that does not parse counts as 0.0, so "abc" fails just like "0".
        if (totalHours.length == 0 || (totalHours.toDoubleOrNull() ?: 0.0) <= 0 )
            result.addError(message);
        return result;
    }
}
