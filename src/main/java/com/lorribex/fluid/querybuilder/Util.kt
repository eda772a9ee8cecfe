/*
 * Hands out placeholder names __ph__0 through __ph__998 under a lock, then wraps.
 */
package com.lorribex.fluid.querybuilder

object Util {
    private var placeholderCounter = 0
    fun generatePlaceholder(): String {
        return synchronized(this) {
            if (placeholderCounter >= 999999)
                placeholderCounter = 0
            "__ph__${placeholderCounter++}"
        }
    }
}
