/*
 * Hides the repeat end input when no repeat rule is chosen or the repeat-forever switch is on.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput

class RepeatEndHidden(val iRepeat: SelectInput, val iRepeatForever: SwitchInput): () -> Boolean {
    override fun invoke(): Boolean {
        return iRepeat.value == null || iRepeatForever.value;
    }
}
