/*
 * Runs a form's validation and sends the outcome to a listener: a list with errors goes to
 * onInvalid, an empty one to onValid.
 */
package com.ixvaza.firehousescheduler.common

import android.app.AlertDialog
import android.content.Context
import com.google.common.base.Joiner
import com.ixvaza.firehousescheduler.forms.Form

object FormHelper {

    interface OnValidateListener {

        /**
         * The default shows one dialog with each error on its own line, titled "Validation Errors"
         * when there are two or more.
         */
        open fun onInvalid(context: Context, errors: ArrayList<String>) {
            AlertDialog.Builder(context)
                    .setTitle("Validation Error" + (if (errors.size > 1) "s" else ""))
                    .setMessage(Joiner.on("\n").join(errors))
                    .setPositiveButton("OK", null)
                    .create()
                    .show()
        }

        abstract fun onValid()
    }

    fun validateAndShowErrors(form: Form, listener: OnValidateListener?) {
        val errors = form.getValidationErrors()

        // With a null listener the call does nothing in either case.
        if (errors.size > 0) {
            listener?.onInvalid(form.context, errors)
        } else {
            listener?.onValid()
        }
    }
}
