package com.lorribex.fluid.annotations

/**
 * The table an Entity subclass is stored in. Without it EntityInfo uses the simple class name.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Table(val name: String)
