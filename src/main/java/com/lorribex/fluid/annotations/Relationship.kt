package com.lorribex.fluid.annotations

/**
 * A monitored relationship; inversedBy names the relationship property on the other side.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Relationship(val inversedBy: String)
