/*
 * Hides the overtime hours input while the split comp time switch is hidden or switched off.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import kotlin.jvm.internal.Ref

/**
 * The switch is read from the reference on each call, so it can be assigned after this is built.
 */
class OvertimeHoursHidden(val splitCompTimeInput: Ref.ObjectRef<SwitchInput>): () -> Boolean {
    override fun invoke(): Boolean {
        return splitCompTimeInput.element.hiddenWhen() || !splitCompTimeInput.element.value;
    }
}
