package com.lorribex.fluid.annotations

/**
 * A monitored property stored in a column of the same name. type names the Transformer that
 * converts values other than Int, Long, String, Double and Float.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val type: String = "")
