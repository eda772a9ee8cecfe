/*
 * Builds validators from messages; each validator is a function from any value to a
 * ValidationResult. compose runs every validator on the same value and copies all their errors, in
 * order, into a fresh result, so one failing validator does not stop the ones after it.
 */
package com.ixvaza.firehousescheduler.forms.validation

import android.util.Patterns
import org.apache.commons.lang3.math.NumberUtils

class Validation {
    companion object {
        fun compose(vararg fns: (Any?) -> ValidationResult): (Any?) -> ValidationResult =
            {
                x ->
                val errors = mutableListOf<String>()
                fns.forEach {
                    val result = it(x)
                    errors.addAll(result.getErrors())
                }
                var r = ValidationResult()
                errors.forEach { e -> r = r.addError(e) }
                r
            }

        /**
         * Fails only for null or an empty String; whitespace-only strings and non-String values
         * pass.
         */
        fun required(message: String): (Any?) -> ValidationResult =
            {
                _var ->
                val r = ValidationResult()
                if (_var == null)
                    r.addError(message)
                else if (_var is String && _var.isEmpty())
                    r.addError(message)
                r
            }

        fun numeric(message: String): (Any?) -> ValidationResult =
            {
                _var ->
                val r = ValidationResult()
                if (!NumberUtils.isNumber(_var.toString()))
                    r.addError(message)
                r
            }

        /**
         * The value's string form must match Android's email address pattern as a whole.
         */
        fun email(message: String): (Any?) -> ValidationResult =
                {
                    _var ->
                    val r = ValidationResult()
                    if (!Patterns.EMAIL_ADDRESS.matcher(_var.toString()).matches())
                        r.addError(message)
                    r
                }

        /**
         * Hands the custom function an empty result to fill, and whatever it returns becomes the
         * validator's result.
         */
        fun custom(cv: (_var: Any?, validation: ValidationResult) -> ValidationResult): (Any?) -> ValidationResult =
            {
                _var ->
                cv(_var, ValidationResult())
            }

    }
}
