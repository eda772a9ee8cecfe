/*
 * Fluent capability for setting named parameter values, which may be null.
 */
package com.lorribex.fluid.querybuilder.components

interface HasParameters<T> {
  fun setParameter(name: String, value: String? = null): T
}
