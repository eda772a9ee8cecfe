/*
 * Pairs SQL text with its named parameter values, which may be absent.
 */
package com.lorribex.fluid.querybuilder

class SqlFragment(
    val sql: String,
    val parameters: Map<String, String?>? = null,
)
