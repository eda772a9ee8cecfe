/*
 * Hides the custom days input unless the selected repeat rule's title is exactly "Custom Days". No
 * selected rule also hides it.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule

class CustomDaysHidden(val iRepeat: SelectInput): () -> Boolean {
    override fun invoke(): Boolean {
        return (iRepeat.value as SchedulerEventRecurrenceRule?)?.title != "Custom Days";
    }
}
