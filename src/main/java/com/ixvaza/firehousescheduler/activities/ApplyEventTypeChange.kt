package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import kotlin.Pair

class ApplyEventTypeChange(val form: Form, val iEventType: SelectInput, val activity: EventEditActivity): (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        val oldEventType = (p1 as EventTypeEntity?);
        val newEventType = (p2 as EventTypeEntity?);

        //If the summary is empty or the same as the old name, then the user hasn't changed it.
        //Set it to the default name instead
        val iSummary = form.findInputByTag(EventEditActivity.FORM_TAG_TITLE) as TextInput?;
        // p1 and p2 are the old and new types. A summary equal to the old type name is
        // overwritten. A null new type clears it.
        if (iSummary != null && iSummary.value != null && iSummary.value?.length == 0 || iSummary?.value == oldEventType?.name && iSummary != null) {
            iSummary?.setValue(newEventType?.name);
        }

        //Set selectable stat units for this type
        val iStatUnit = form.findInputByTag(EventEditActivity.FORM_TAG_IS_TIME_LOST) as SelectInput;
        // The `!!` means a selected type must have both texts, or this throws.
        val timeEarnedText = (iEventType.value as EventTypeEntity? ?: return).timeEarnedText!!;
        val timeUsedText = (iEventType.value as EventTypeEntity).timeUsedText!!;
        iStatUnit.options = listOf(Pair(false, timeEarnedText), Pair(true, timeUsedText));
        // Option false is time earned and true is time used. If isTimeEarnedDefault is true, value
        // becomes false, showing the earned text.
        iStatUnit.value = iStatUnit.options?.firstOrNull { it.first == !(iEventType.value as EventTypeEntity).isTimeEarnedDefault }?.first;
        // Runs after the unit value is set, so the update sees the new choice.
        activity.updateStatsUnit();
    }
}
