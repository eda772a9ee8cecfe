/*
 * Collects error messages in the order they are added. addError returns the same instance so calls
 * can be chained. isValid is true only when there are no errors, and toString puts one error per
 * line.
 */
package com.ixvaza.firehousescheduler.forms.validation

import com.google.common.base.Joiner

class ValidationResult {
    internal var errors : MutableList<String> = ArrayList()

    fun addError(error: String): ValidationResult {
        errors.add(error)
        return this
    }

    fun getErrors(): List<String> = errors

    override fun toString(): String {
        return Joiner.on("\n").join(getErrors())
    }

    val isValid: Boolean
        get() = errors.size == 0
}
