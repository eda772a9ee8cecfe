/*
 * Provides a screen that creates or edits one continuing-education record through a generated
 * form. onCreate picks the mode: if the intent carries extras, it loads the entity for the "id"
 * extra; otherwise it keeps a fresh entity. It then attaches the form to the generic edit layout.
 * createForm seeds each input from ce and attaches validators. On save, the validated values are
 * copied back into ce by tag and saved before the screen closes. Delete is offered only for an
 * entity with an id and runs inside a database transaction.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.NumberInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation

class ContinuingEducationEditActivity : FormActivity() {
    /**
     * This is the entity being edited. It starts as a new instance and is replaced in onCreate
     * when extras are present. Every later step reads and writes this field.
     */
    internal var ce: ContinuingEducationEntity = ContinuingEducationEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_edit)

        val extras = intent.extras
        if (extras != null) {
            title = "Edit C.E."
            // The !! turns a missing record into an exception, so the caller must pass the id of
            // an existing record.
            ce = Repository(ContinuingEducationEntity::class).find(extras.getLong("id"))!!
        } else {
            title = "Add C.E."
        }

        val parentView = findViewById<ViewGroup>(R.id.activity_generic_edit)!!

        attachForm(parentView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_save, menu)

        // Delete is offered only when ce carries an id. In add mode, ce is still the fresh
        // instance from the field initializer.
        menu.findItem(R.id.deleteButton).isVisible = ce.id != null

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.saveButton -> {
                FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
                    override fun onValid() {
                        // Values are read back by the same tags used in createForm. Hours arrives
                        // as a String and is parsed, e.g. "2.5" becomes 2.5.
                        ce.name = form.findInputByTag(FORM_TAG_NAME)!!.value as String
                        ce.hours = (form.findInputByTag(FORM_TAG_HOURS)!!.value as String).toDouble()
                        ce.typeCode = form.findInputByTag(FORM_TAG_TYPECODE)!!.value as String
                    
                        // Saving happens before finish, so the list screen, which reloads in
                        // onResume, shows the change on return.
                        ce.save()
                        finish()
                    }
                })
                return true
            }
            item.itemId == R.id.deleteButton -> {
                // The delete runs only after the user confirms the alert. The transaction gets the
                // delete, then a callback that closes the screen, then one that shows an error
                // alert and leaves the screen open.
                Util.showAlert(this@ContinuingEducationEditActivity, "Delete C.E.", "Are you sure you wish to delete this C.E.?", true, onOK = { _, _ ->
                    db().transaction({
                        ce.delete()
                    }, {
                        finish()
                    }, { e ->
                        Util.showAlert(this@ContinuingEducationEditActivity, "Error", "There was an error deleting this C.E.")
                    })
                })
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds one section whose inputs are seeded from ce, so ce must already be set when this
     * runs; onCreate assigns it before attachForm. Each input's tag is how onOptionsItemSelected
     * finds it again.
     */
    public override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val section1 = form.createSection("C.E. Details")

        TextInput("Name", FORM_TAG_NAME).apply {
            initialValue = ce.name
            validator = Validation.required("Name is required")
        }.also { input ->
            section1.addInput(input)
        }

        NumberInput("Hours", true, FORM_TAG_HOURS).apply {
            // Null hours leave the field empty, and a stored 2.0 shows as "2.0".
            initialValue = ce.hours?.toString()

            validator = Validation.compose(
                    Validation.required("Hours is required"),
                    Validation.numeric("Hours must be a number"))
        }.also { input ->
            section1.addInput(input)
        }

        SelectInput("Type", FORM_TAG_TYPECODE).apply {
            initialValue = ce.typeCode

            // Each option pairs a type key with its display value. The key is what ends up in
            // typeCode.
            options = ContinuingEducationEntity.types.entries.map { Pair(it.key, it.value) }

            validator = Validation.compose(
                    Validation.required("Type is required"),
                    Validation.custom({ value, fail ->
                        if (!ContinuingEducationEntity.types.keys.contains(value)) {
                            fail.addError("Invalid type selected")
                        }
                        fail
                    }))
        }.also { input ->
            section1.addInput(input)
        }

        return form
    }

    /**
     * Integer tags that identify each input. They must differ from each other so findInputByTag
     * returns the intended input.
     */
    companion object {
        private val FORM_TAG_NAME = 350
        private val FORM_TAG_HOURS = 209
        private val FORM_TAG_TYPECODE = 492
    }
}
