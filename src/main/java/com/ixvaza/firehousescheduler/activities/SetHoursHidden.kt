/*
 * Hides the set hours switch while split comp time is visible and on. A null split switch leaves
 * it shown.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import kotlin.jvm.internal.Ref

class SetHoursHidden(val splitCompTimeInput: Ref.ObjectRef<SwitchInput?>): () -> Boolean {
    override fun invoke(): Boolean {
        return !(splitCompTimeInput.element?.hiddenWhen() ?: true) && (splitCompTimeInput.element?.value == true);
    }
}
