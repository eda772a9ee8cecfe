/*
 * Stores parameters by name, so setting the same name again overwrites it. The parameters getter
 * returns a copy.
 */
package com.lorribex.fluid.querybuilder.components

class HasParametersImpl<T> : HasThisRef<T>(), HasParameters<T> {

  private val _parameters = HashMap<String, String?>()
  val parameters: Map<String, String?> get() = HashMap(_parameters)

  override fun setParameter(name: String, value: String?): T {
    _parameters[name] = value
    return thisRef
  }

}
