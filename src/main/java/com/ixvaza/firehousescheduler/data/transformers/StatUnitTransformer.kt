/*
 * Converts EventTypeEntity.StatUnit constants to and from their stored string value, registered
 * under the "statUnit" identifier; null maps to null both ways.
 */
package com.ixvaza.firehousescheduler.data.transformers

import com.lorribex.fluid.transformers.Transformer
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

class StatUnitTransformer: Transformer() {
    companion object {
        const val IDENTIFIER = "statUnit"
    }

    override val identifier = IDENTIFIER

    override fun unserialize(value: String?): Any? {
        if (value == null) return null
        for (item in EventTypeEntity.StatUnit.values()) {
            // The comparison ignores letter case; unrecognised text yields null rather than an
            // error.
            if (item.value.toLowerCase() == value.toLowerCase()) {
                return item
            }
        }

        return null
    }

    override fun serialize(value: Any?): String? {
        if (value == null) return null
        // Only StatUnit values are accepted; any other non-null type throws.
        if (value !is EventTypeEntity.StatUnit)
            throw RuntimeException("Expected StatUnit?, got (${value::class.qualifiedName})")

        return value.value
    }
}
