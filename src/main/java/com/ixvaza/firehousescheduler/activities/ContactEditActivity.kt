/*
 * Adds or edits one trade/swap partner through a one-field form. onCreate picks the mode from the
 * launching intent: with extras it loads the stored ContactEntity by its "id" extra, and without
 * extras it keeps a fresh entity tied to the active scheduler calendar. The form is attached only
 * after that choice, so createForm sees the right name. Save validates first, while delete runs in
 * a database transaction, and each closes the screen on success.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService

class ContactEditActivity : FormActivity() {

    private lateinit var binding: ActivityGenericEditBinding

    /**
     * Starts as an unsaved entity so add mode needs no lookup; edit mode replaces it before the
     * form is attached.
     */
    var contact: ContactEntity = ContactEntity()

    companion object {
        // Tag shared by createForm, which gives it to the name input, and the save handler, which
        // finds that input by it again; both must use the same value.
        private const val FORM_TAG_NAME = 350
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // If there are no extras, we are in add mode, otherwise edit mode
        val extras = intent.extras
        if (extras != null) {
            this.title = "Edit Trade/Swap Partner"
            // Any extras at all mean edit mode; a missing or unknown id makes the find return null
            // and the !! throw.
            contact = Repository(ContactEntity::class).find(extras.getLong("id"))!!
        } else {
            this.title = "Add Trade/Swap Partner"
            // If no scheduler calendar is active, the safe call passes null to attach.
            contact.calendar.attach(CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity)
        }

        attachForm(findViewById(R.id.activity_generic_edit))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_save, menu)
        // Delete is offered only for a contact that already has an id, which in practice is edit
        // mode.
        menu.findItem(R.id.deleteButton).isVisible = contact.id != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.saveButton -> {
                FormHelper.validateAndShowErrors(form, object: FormHelper.OnValidateListener {
                    override fun onValid() {
                        // Runs only after validation passes, and the cast assumes the text input's
                        // value is a String.
                        contact.name = form.findInputByTag(FORM_TAG_NAME)!!.value as String
                        contact.save()
                        finish()
                    }
                })

                return true
            }
            R.id.deleteButton -> {
                Util.showAlert(this, "Delete Trade/Swap Partner", "Are you sure you wish to delete this trade/swap partner?", true,
                { _: DialogInterface, _: Int ->
                    db().transaction({
                        // The second callback closes the screen on success; the third shows an
                        // error and leaves it open.
                        contact.delete()
                    }, {
                        finish()
                    }, {
                        Util.showAlert(this, "Error", "There was an error deleting this trade/swap partner")
                    })
                })

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)
        val section = form.createSection("Contact Details")

        val nameInput = TextInput("Name", FORM_TAG_NAME)
        nameInput.initialValue = contact.name
        nameInput.validator = Validation.required("Name is required")
        section.addInput(nameInput)

        return form
    }
}
