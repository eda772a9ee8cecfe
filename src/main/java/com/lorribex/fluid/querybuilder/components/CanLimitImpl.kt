/*
 * Holds the offset and the cap as plain nullable fields, where null means unset. Each setter
 * overwrites its value and returns thisRef.
 */
package com.lorribex.fluid.querybuilder.components

class CanLimitImpl<T> : HasThisRef<T>(), CanLimit<T> {

  var firstResult: Int? = null
  var maxResults: Int? = null

  override fun setFirstResult(firstResult: Int?): T {
    this.firstResult = firstResult
    return thisRef
  }

  override fun setMaxResults(maxResults: Int?): T {
    this.maxResults = maxResults
    return thisRef
  }

}
