/*
 * Stores Booleans as the text "1" or "0" and reads them back, with null passing through unchanged
 * in both directions.
 */
package com.lorribex.fluid.transformers

class BooleanTransformer: Transformer() {
    companion object {
        const val IDENTIFIER = "boolean"
    }

    override val identifier: String
        get() {
            return IDENTIFIER
        }

    override fun serialize(value: Any?): String? {
        if (value == null) return null
        // Values that are not Booleans throw instead of being coerced.
        if (value !is Boolean) throw RuntimeException("Expected Boolean?, got (" + value::class.qualifiedName + ")")
        return if (value) { "1" } else { "0" }
    }

    override fun unserialize(value: String?): Any? {
        if (value == null) return null
        // Any text other than "1", such as "true" or "0", reads back as false.
        return value == "1"
    }
}
