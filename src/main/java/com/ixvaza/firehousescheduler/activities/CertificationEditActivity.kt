/*
 * Shows a form for adding a new certification or editing a stored one, choosing the mode by
 * whether the launching intent carries extras. onCreate loads the record into the certification
 * field before calling attachForm, and createForm reads that field for its inputs' starting
 * values. Saving validates the form, copies the input values back onto the entity, saves it,
 * refreshes local notifications and closes the screen. Deleting asks for confirmation first, then
 * runs the delete in a database transaction and closes only when it succeeds.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService
import org.joda.time.DateTime

class CertificationEditActivity : FormActivity() {

    companion object {
        /**
         * Each tag is given to one input in createForm and used again in onValid to read that
         * input back, so the two values must stay distinct.
         */
        private const val FORM_TAG_NAME = 350
        private const val FORM_TAG_EXPIRATION = 147
    }

    /**
     * Starts as a new entity with a null id; the delete button and the save path both treat a null
     * id as add mode.
     */
    var certification = CertificationEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_edit)

        val extras = intent.extras
        // Any extras bundle counts as edit mode; Bundle.getLong returns 0 when "id" is absent, and
        // the !! throws if no record matches.
        if (extras != null) {
            title = "Edit Certification"
            certification = Repository(CertificationEntity::class).find(extras.getLong("id"))!!
        } else {
            title = "Add Certification"
        }

        val formContainer = findViewById<ViewGroup>(R.id.activity_generic_edit)
        attachForm(formContainer)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_save, menu)
        // Only a record that already has an id can be deleted.
        menu.findItem(R.id.deleteButton).isVisible = certification.id != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.saveButton) {
            FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
                override fun onValid() {
                    // Only runs after validation passes, so the required name is present; the
                    // expiration value may be null because that input has no validator.
                    certification.name = form.findInputByTag(FORM_TAG_NAME)!!.value as String
                    certification.expirationDate = form.findInputByTag(FORM_TAG_EXPIRATION)!!.value as DateTime?
                    certification.save()
                    // Notifications are refreshed after the save so they are rebuilt from the
                    // stored data.
                    CalendarService.sharedInstance.triggerLocalNotificationsUpdate()
                    finish()
                }
            })
            return true
        } else if (item.itemId == R.id.deleteButton) {
            Util.showAlert(this, "Delete Certification", "Are you sure you wish to delete this certification?", true,
                    { _, _ ->
                        db().transaction({
                            // The second lambda below runs after this delete and closes the
                            // screen; the third receives the error and keeps the screen open with
                            // an alert.
                            certification.delete()
                        }, {
                            CalendarService.sharedInstance.triggerLocalNotificationsUpdate()
                            finish()
                        }, { e ->
                            Util.showAlert(this, "Error", "There was an error deleting this certification")
                        })
                    })
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val section = form.createSection("Certification Details")

        val nameInput = TextInput("Name", FORM_TAG_NAME)
        nameInput.initialValue = certification.name
        nameInput.validator = Validation.required("Name is required")
        section.addInput(nameInput)

        val expirationInput = DateInput("Expiration Date", FORM_TAG_EXPIRATION)
        // Wraps the stored date in a new DateTime, and a null date leaves the picker empty.
        expirationInput.initialValue = if (certification.expirationDate != null) DateTime(certification.expirationDate!!) else null
        section.addInput(expirationInput)

        return form
    }

}
