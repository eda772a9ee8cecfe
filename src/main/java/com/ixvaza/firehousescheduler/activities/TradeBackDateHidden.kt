/*
 * Shows the trade back date only when the selected event type is named exactly "Trade" and the
 * trade back switch is on. In every other case, including no selection, it is hidden.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput

class TradeBackDateHidden(val iEventType: SelectInput, val tradeBackSwitch: SwitchInput): () -> Boolean {
    override fun invoke(): Boolean {
        return (iEventType.value as EventTypeEntity?)?.name != "Trade" || !tradeBackSwitch.value;
    }
}
