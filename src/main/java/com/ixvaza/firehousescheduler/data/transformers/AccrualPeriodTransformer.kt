/*
 * Converts EventTypeEntity.AccrualPeriod constants to and from their stored string value,
 * registered under the "accrualPeriod" identifier. Null passes through unchanged in both
 * directions.
 */
package com.ixvaza.firehousescheduler.data.transformers

import com.lorribex.fluid.transformers.Transformer
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

class AccrualPeriodTransformer: Transformer() {
    companion object {
        const val IDENTIFIER = "accrualPeriod"
    }

    override val identifier = IDENTIFIER

    override fun unserialize(value: String?): Any? {
        if (value == null) return null
        for (item in EventTypeEntity.AccrualPeriod.values()) {
            // Both sides are lower-cased, so stored text matches a constant regardless of letter
            // case; text matching no constant falls through to null.
            if (item.value.toLowerCase() == value.toLowerCase()) {
                return item
            }
        }

        return null
    }

    override fun serialize(value: Any?): String? {
        if (value == null) return null
        // A non-null value of any other type throws rather than being written.
        if (value !is EventTypeEntity.AccrualPeriod)
            throw RuntimeException("Expected AccrualPeriod?, got (${value::class.qualifiedName})")

        return value.value
    }
}
