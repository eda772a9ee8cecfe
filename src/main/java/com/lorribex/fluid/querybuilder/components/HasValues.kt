/*
 * Fluent capability for assigning values to columns, singly or from a map.
 */
package com.lorribex.fluid.querybuilder.components

interface HasValues<T> {
  fun value(column: String, value: String?): T
  fun values(values: Map<String, String?>): T
  fun clearValues(): T
}
