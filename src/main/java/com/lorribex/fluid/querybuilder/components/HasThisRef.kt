/*
 * Holds the object that fluent methods return. Reading it before it is assigned throws.
 */
package com.lorribex.fluid.querybuilder.components

abstract class HasThisRef<T> {

  private var _thisRef: T? = null
  var thisRef: T
    get() = _thisRef!!
    set(value) {
      _thisRef = value
    }

}
