/*
 * Shows a three-section form for filing a support ticket: an intro notice, contact name and email,
 * and a notes area with a submit button. Tapping submit first asks for confirmation. Only after
 * the user accepts is the form validated, and only a valid form starts SupportRequestTask behind a
 * blocking progress dialog. The public tag constants are the keys the task uses to read the
 * entered values back out of the form.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.ViewGroup
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.TextAreaInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation

class SupportTicketActivity : FormActivity() {

    private lateinit var binding: ActivityGenericEditBinding

    companion object {
        /**
         * The tags (100, 200, 300) are public so SupportRequestTask can find these inputs. The
         * submit tag is private because only this class refers to it.
         */
        val FORM_TAG_NAME: Int = 100
        val FORM_TAG_EMAIL: Int = 200
        val FORM_TAG_NOTES: Int = 300
        private val FORM_TAG_SUBMIT: Int = 400
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Submit Support Ticket"
        val root = findViewById<ViewGroup>(R.id.activity_generic_edit)
        // The form is attached to the root view of the generic edit layout inflated above.
        attachForm(root)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        // The intro section has an empty title and a hidden header, and only its footer text is
        // left visible.
        val introSection = FormSection(
            "",
            form,
            "If you are experiencing technical issues, submit a support request using the form below. Our support team will receive additional data along with your request to help resolve your issue."
        )
        introSection.hidesHeader = true
        introSection.hidesFooter = false
        form.addSection(introSection)

        val section = FormSection(
            "Contact Information",
            form,
            "Please verify that the contact email you have entered above is correct, otherwise we will not be able to get in touch with you about your support request."
        )
        section.hidesFooter = false
        form.addSection(section)

        val nameInput = TextInput("Your Name", FORM_TAG_NAME)
        nameInput.validator = Validation.required("Name is required")
        section.addInput(nameInput)

        val nameEmail = TextInput("Contact Email", FORM_TAG_EMAIL)
        // Both checks apply: the email must be present and must also pass the email format check.
        nameEmail.validator = Validation.compose(
            Validation.required("Email address is required"),
            Validation.email("Invalid email address")
        )
        section.addInput(nameEmail)

        val section2 = FormSection(
            "Details",
            form,
            "Details about your device and calendars will be sent to our support team along with your support request to improve the quality of assistance that can be offered."
        )
        section2.hidesFooter = false
        form.addSection(section2)

        // Notes have no validator, so an empty description still passes validation.
        val notesInput = TextAreaInput("Describe your issue", FORM_TAG_NOTES)
        section2.addInput(notesInput)

        val submitButton = ButtonInput("Submit Support Request", FORM_TAG_SUBMIT)
        // Confirmation comes before validation. Only the alert's positive callback calls
        // submitSupportRequest.
        submitButton.onClick = {
            Util.showAlert(
                this,
                "Confirm",
                "You are about to submit a support request that will contain details about your device and calendars. Proceed?",
                true,
                { _: DialogInterface, _: Int ->
                    submitSupportRequest()
                }
            )
        }
        section2.addInput(submitButton)

        return form
    }

    internal fun submitSupportRequest() {

        // FormHelper shows the errors itself when the form is invalid, and in that case no task is
        // started.
        FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
            override fun onValid() {
                val dia = ProgressDialog(this@SupportTicketActivity)
                dia.setTitle("Processing Request")
                // The dialog is made non-cancelable so the user cannot dismiss it mid-upload.
                // SupportRequestTask dismisses it on both outcomes.
                dia.setCancelable(false)
                dia.show()

                val task = SupportRequestTask(this@SupportTicketActivity, dia)
                // The thread-pool executor runs the task in parallel rather than queuing it on
                // AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        })
    }
}
