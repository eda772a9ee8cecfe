/*
 * Validates the contact selection instead of the value passed in. When no contact is chosen, it
 * adds a required-partner error to the given result. It returns that same result object rather
 * than a new one, so errors already in it are kept.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.validation.ValidationResult
import kotlin.jvm.functions.Function2

class ContactRequiredValidator(private val chooseContact: SelectInput): Function2<Any?, com.ixvaza.firehousescheduler.forms.validation.ValidationResult, com.ixvaza.firehousescheduler.forms.validation.ValidationResult> {
    override fun invoke(p1: Any?, result: com.ixvaza.firehousescheduler.forms.validation.ValidationResult): com.ixvaza.firehousescheduler.forms.validation.ValidationResult {
        if (chooseContact.value == null) {
            result.addError("Trade/Swap Partner is required")
        }
        return result
    }

}
