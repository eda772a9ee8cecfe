/*
 * Hides the repeat-forever switch until a repeat rule is selected.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput

class RepeatForeverHidden(val iRepeat: SelectInput): () -> Boolean {
    override fun invoke(): Boolean {
        return iRepeat.value == null;
    }
}
