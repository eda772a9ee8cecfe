/*
 * Converts EventTypeEntity.AccrualVariant constants to and from the decimal text of their integer
 * value, under the "accrualVariant" identifier, with null kept as null.
 */
package com.ixvaza.firehousescheduler.data.transformers

import com.lorribex.fluid.transformers.Transformer
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

class AccrualVariantTransformer: Transformer() {
    companion object {
        const val IDENTIFIER = "accrualVariant"
    }

    override val identifier = IDENTIFIER

    override fun unserialize(value: String?): Any? {
        if (value == null) return null
        for (item in EventTypeEntity.AccrualVariant.values()) {
            // Text that is not an integer makes toInt throw NumberFormatException instead of
            // returning null; an integer such as "2" matching no constant returns null.
            if (item.value == value.toInt()) {
                return item
            }
        }

        return null
    }

    override fun serialize(value: Any?): String? {
        if (value == null) return null
        if (value !is EventTypeEntity.AccrualVariant)
            throw RuntimeException("Expected AccrualVariant?, got (${value::class.qualifiedName})")

        // Writes the integer as plain decimal text, which unserialize parses back.
        return value.value.toString()
    }
}
