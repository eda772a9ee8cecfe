/*
 * Fluent setters for a result offset and a row cap; each accepts null.
 */
package com.lorribex.fluid.querybuilder.components

interface CanLimit<T> {
  fun setFirstResult(firstResult: Int?): T
  fun setMaxResults(maxResults: Int?): T
}
