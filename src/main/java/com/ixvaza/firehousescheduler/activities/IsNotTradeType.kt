/*
 * True unless the selected type is named exactly "Trade"; having no selection also counts as not a
 * trade.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import kotlin.jvm.functions.Function0

class IsNotTradeType(private val eventType: SelectInput?): Function0<Boolean> {
    override fun invoke(): Boolean {
        return (eventType!!.value as EventTypeEntity?)?.name != "Trade"

    }

}
