package com.lorribex.fluid.annotations

/**
 * Marks the @Field that holds the primary key.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
