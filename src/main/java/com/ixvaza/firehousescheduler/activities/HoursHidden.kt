/*
 * Hides the hours input when split comp time is visible and on, or when the set hours switch is
 * off.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import kotlin.jvm.internal.Ref

class HoursHidden(val splitCompTimeInput: Ref.ObjectRef<SwitchInput?>,  val iSetHours: SwitchInput): () -> Boolean {
    override fun invoke(): Boolean {
        // A null split switch counts as hidden.
        return (!(splitCompTimeInput.element?.hiddenWhen() ?: true) && (splitCompTimeInput.element?.value == true)) || !iSetHours.value;
    }
}
