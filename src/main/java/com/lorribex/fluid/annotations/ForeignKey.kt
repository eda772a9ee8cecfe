package com.lorribex.fluid.annotations

/**
 * A monitored foreign key, stored in a column of the same name.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ForeignKey
