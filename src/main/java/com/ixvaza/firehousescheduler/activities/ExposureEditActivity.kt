/*
 * Lets the user add a new exposure record or edit an existing one through a generated form.
 * onCreate loads the entity when the intent carries extras, then attachForm from FormActivity
 * builds the form with createForm, which reads `exposure` for initial values. The type of exposure
 * is chosen at three levels (primary, secondary, tertiary): each level pairs a select with an
 * "Other" text input, and valueForTypeInputType resolves each pair to a single string. On save,
 * validated values are copied into `exposure` and the three type levels are stored together as a
 * JSON map in `typeData`, inside a database transaction.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextAreaInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import org.joda.time.DateTime

class ExposureEditActivity: FormActivity() {

    /**
     * Tags are the keys that findInputByTag uses to fetch inputs back from the form. Each type
     * level has a select tag and an "Other" tag, and tagsForType pairs them.
     */
    companion object {
        const val FORM_TAG_INCIDENT_DESCRIPTION = 0
        const val FORM_TAG_DATE = 20
        const val FORM_TAG_LOCATION = 40
        const val FORM_TAG_DETAILS = 60
        const val FORM_TAG_TYPE_PRIMARY = 80
        const val FORM_TAG_TYPE_SECONDARY = 100
        const val FORM_TAG_TYPE_TERTIARY = 120
        private const val FORM_TAG_TYPE_PRIMARY_OTHER = 140
        private const val FORM_TAG_TYPE_SECONDARY_OTHER = 160
        private const val FORM_TAG_TYPE_TERTIARY_OTHER = 180
    }

    private lateinit var binding: ActivityGenericEditBinding

    /**
     * Starts as an unsaved entity with a null id. A null id means add mode: the delete item is
     * hidden and the type inputs get no initial values.
     */
    internal var exposure = ExposureEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Any extras bundle is treated as edit mode, and the record with that id is expected to
        // exist, since `!!` throws otherwise.
        if (intent.extras != null) {
            title = "Edit Exposure"
            val id = intent.extras!!.getLong("id")
            exposure = Repository(ExposureEntity::class).find(id)!!
        } else {
            title = "Add Exposure"
        }

        // This must run after `exposure` is set, because createForm reads its fields for the
        // inputs' initial values.
        val activityLayout: ViewGroup = findViewById(R.id.activity_generic_edit)
        attachForm(activityLayout)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_save, menu)
        // Deleting is offered only for records that already have an id.
        menu.findItem(R.id.deleteButton).isVisible = exposure.id != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.saveButton) {
            // onValid runs only when every validator passes. Each input is then read and cast to
            // the type it holds: String for the text inputs and DateTime for the date.
            FormHelper.validateAndShowErrors(form, object: FormHelper.OnValidateListener {
                override fun onValid() {
                    db().transaction({
                        exposure.incidentDescription = form.findInputByTag(FORM_TAG_INCIDENT_DESCRIPTION)!!.value as String
                        exposure.date = form.findInputByTag(FORM_TAG_DATE)!!.value as DateTime
                        exposure.location = form.findInputByTag(FORM_TAG_LOCATION)!!.value as String
                        exposure.details = form.findInputByTag(FORM_TAG_DETAILS)!!.value as String

                        // Stores the resolved type levels, not the raw selects. For example, a
                        // primary of "Other" with "Smoke" typed in is saved as "primary": "Smoke".
                        exposure.typeData = Serializer.createGson().toJson(hashMapOf(
                            "primary" to valueForTypeInputType("primary"),
                            "secondary" to valueForTypeInputType("secondary"),
                            "tertiary" to valueForTypeInputType("tertiary")
                        ))

                        // The transaction's second lambda closes the screen after the save. The
                        // third shows an alert and leaves the form open.
                        exposure.save()
                    }, {
                        finish()
                    }, { e ->
                        Util.showAlert(this@ExposureEditActivity,"Error","There was an error saving the exposure")
                    })
                }
            })
            return true
        } else if (item.itemId == R.id.deleteButton) {
            // The delete transaction runs only from the confirmation dialog's positive callback.
            Util.showAlert(this, "Delete Exposure", "Are you sure you wish to delete this exposure?", true, { _, _ ->
                db().transaction({
                    exposure.delete()
                }, {
                    finish()
                }, { e ->
                    Util.showAlert(this,"Error","There was an error deleting this exposure")
                })
            })
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Value for the free-text "Other" input: kept only when it is not one of the listed options (or is "Other" itself)
    private fun typeDataValueIfNotExists(value: String?, list: List<String?>?): String? {
        // Examples with list ["Fire","Chemical"]: "Smoke" returns "Smoke", "Fire" returns null,
        // and "Other" returns "Other". A null list returns null.
        return list?.let { if (!list.contains(value) || value == "Other") return value else null }
    }
    // Value for the select input: unlisted values are shown as "Other"
    private fun typeDataValueIfExists(value: String?, list: List<String?>?): String? {
        // Examples with list ["Fire","Chemical"]: "Fire" returns "Fire", while "Smoke" or a null
        // value returns "Other". A null list returns null.
        return list?.let { if (!list.contains(value)) return "Other" else value }
    }

    /**
     * Only "primary", "secondary" and "tertiary" are mapped. Any other name throws at the `!!`.
     */
    private fun tagsForType(type: String): List<Int> {
        return hashMapOf<String, List<Int>>(
            "primary" to arrayListOf(FORM_TAG_TYPE_PRIMARY, FORM_TAG_TYPE_PRIMARY_OTHER),
            "secondary" to arrayListOf(FORM_TAG_TYPE_SECONDARY, FORM_TAG_TYPE_SECONDARY_OTHER),
            "tertiary" to arrayListOf(FORM_TAG_TYPE_TERTIARY, FORM_TAG_TYPE_TERTIARY_OTHER)
        )[type]!!
    }

    // Selected value of a type level, taken from its "Other" text input when "Other" is selected
    internal fun valueForTypeInputType(type: String): String? {
        val tags = tagsForType(type)
        // Each mapped type has exactly two tags, so for those types this check always passes.
        if (!tags.isEmpty() && tags.size == 2) {
            val baseInput = form.findInputByTag(tags[0])
            val otherInput = form.findInputByTag(tags[1])
            // If the select shows "Other", the typed text becomes the value (for example "Smoke").
            // Otherwise the selected option is used.
            if (baseInput?.value == "Other") return otherInput?.value as String?
            return baseInput?.value as String?
        }
        return null
    }

    fun getSecondaryAndTertiaryOptions(primaryValue: String?): Pair<List<Pair<String, String>>, List<Pair<String, String>>> {
        // Looks up the primary value in typeTree and turns its "secondary" and "tertiary" lists
        // into options, using the same string for both parts of each pair. A null or unknown
        // primary gives empty lists.
        val secondaryOptions = ExposureEntity.typeTree[primaryValue]?.get("secondary")?.map { x -> x as String to x } ?: listOf()
        val tertiaryOptions = ExposureEntity.typeTree[primaryValue]?.get("tertiary")?.map { x -> x as String to x } ?: listOf()
        return Pair(secondaryOptions, tertiaryOptions)
    }

    /**
     * Called through attachForm, so `exposure` is already loaded when initial values are read
     * here.
     */
    override fun createForm(): Form {
        val form = Form(this, layoutInflater)
        val detailsSection = form.createSection("Exposure Details")

        detailsSection.addInput(
            TextInput("Incident Description", FORM_TAG_INCIDENT_DESCRIPTION).apply {
                initialValue = exposure.incidentDescription
                validator = Validation.required("Incident description is required")
            }
        )

        detailsSection.addInput(
            DateInput("Date", FORM_TAG_DATE).apply {
                // Converts the stored date into a DateTime for the date input, leaving it empty
                // when no date is set.
                initialValue = if (exposure.date == null) null else DateTime(exposure.date)
                validator = Validation.required("Date is required")
            }
        )

        detailsSection.addInput(
            TextInput("Location", FORM_TAG_LOCATION).apply {
                initialValue = exposure.location
                validator = Validation.required("Location is required")
            }
        )

        detailsSection.addInput(
            TextAreaInput("Details", FORM_TAG_DETAILS).apply {
                initialValue = exposure.details
            }
        )

        val typeSection = form.createSection("Type of Exposure")

        // Options are the typeTree keys in sorted order.
        val primaryInput = SelectInput("Type", FORM_TAG_TYPE_PRIMARY).apply {
            options = ExposureEntity.typeTree.keys.sorted().map { it to it }

            // Only for saved records. A stored primary that is not a typeTree key is shown as
            // "Other", and its text goes into the "Other" input below.
            initialValue = exposure.id?.let {
                typeDataValueIfExists(exposure.getTypeDataPrimary(),  ExposureEntity.typeTree.keys.toList())
            }

            // Validates the resolved value, so selecting "Other" and leaving the text blank still
            // fails.
            validator = Validation.custom { _, r ->
                if (valueForTypeInputType("primary").isNullOrBlank()) r.addError("Type is required")
                r
            }

            // A new primary reloads the secondary and tertiary options and clears both selections.
            // For "Other" the old options stay in place, but the Specification section is hidden.
            onChange = { _, value ->
                val optionsA = form.findInputByTag(FORM_TAG_TYPE_SECONDARY) as SelectInput
                val optionsB = form.findInputByTag(FORM_TAG_TYPE_TERTIARY) as SelectInput
                if (value != "Other") {
                    val options = getSecondaryAndTertiaryOptions(value as String?)
                    optionsA.options = options.first
                    optionsB.options = options.second

                }
                optionsA.value = null
                optionsB.value = null
            }
        }
        typeSection.addInput(primaryInput)

        // Options for the secondary and tertiary selects come from the primary's initial value.
        // For a new record that value is null, so both lists start empty until onChange fills
        // them.
        val specificationOptions = getSecondaryAndTertiaryOptions(primaryInput.initialValue as String?)
        val specificationA = specificationOptions.first
        val specificationB = specificationOptions.second

        typeSection.addInput(
            TextInput("Other", FORM_TAG_TYPE_PRIMARY_OTHER).apply {
                initialValue = exposure.id?.let {
                    typeDataValueIfNotExists(exposure.getTypeDataPrimary(), ExposureEntity.typeTree.keys.toList())
                }
                hiddenWhen = {
                    form.findInputByTag(FORM_TAG_TYPE_PRIMARY)?.value != "Other"
                }
            }
        )

        val specSection = form.createSection("Specification")
        // The section is hidden until a primary is chosen, and also while the primary is "Other".
        specSection.hiddenWhen = {
            if (form.findInputByTag(FORM_TAG_TYPE_PRIMARY)?.value != null) {
                form.findInputByTag(FORM_TAG_TYPE_PRIMARY)?.value == "Other"
            } else {
                true
            }
        }

        specSection.addInput(
            SelectInput("Type", FORM_TAG_TYPE_SECONDARY).apply {
                options = specificationA

                // Uses the same mapping as the primary select: a stored secondary missing from
                // this primary's list is shown as "Other".
                initialValue = exposure.id?.let {
                    typeDataValueIfExists(exposure.getTypeDataSecondary(), specificationA.map { p -> p.second })
                }

                hiddenWhen = {
                    form.findInputByTag(FORM_TAG_TYPE_PRIMARY)?.value == null
                }

                // The required check applies to the resolved secondary value, which is either the
                // selection or its "Other" text.
                validator = Validation.custom { _, r ->
                    if (valueForTypeInputType("secondary").isNullOrBlank()) r.addError("Specification A Type is required")
                    r
                }
            }
        )

        specSection.addInput(
            TextInput("Other", FORM_TAG_TYPE_SECONDARY_OTHER).apply {
                // Gets its initial value only for saved records. It receives the stored secondary
                // when that value is unlisted, so it fills the text shown when the select reads
                // "Other".
                initialValue = if (exposure.id != null) {
                    typeDataValueIfNotExists(exposure.getTypeDataSecondary(), specificationA.map { x -> x.second })
                } else {
                    null
                }
                hiddenWhen = {
                    form.findInputByTag(FORM_TAG_TYPE_SECONDARY)?.value != "Other"
                }
            }
        )

        specSection.addInput(
            SelectInput("Type", FORM_TAG_TYPE_TERTIARY).apply {
                options = specificationB

                // Uses the same mapping as the secondary select, but checks against the tertiary
                // option list.
                initialValue = exposure.id?.let {
                    typeDataValueIfExists(exposure.getTypeDataTertiary(), specificationB.map { p -> p.second })
                }

                hiddenWhen = {
                    form.findInputByTag(FORM_TAG_TYPE_PRIMARY)?.value == null
                }

                // The required check applies to the resolved tertiary value, which is either the
                // selection or its "Other" text.
                validator = Validation.custom { _, r ->
                    if (valueForTypeInputType("tertiary").isNullOrBlank()) r.addError("Specification B Type is required")
                    r
                }
            }
        )

        specSection.addInput(
            TextInput("Other", FORM_TAG_TYPE_TERTIARY_OTHER).apply {
                initialValue = if (exposure.id != null) {
                    typeDataValueIfNotExists(exposure.getTypeDataTertiary(), specificationB.map { x -> x.second })
                } else {
                    null
                }
                // Shown only while the tertiary select reads "Other".
                hiddenWhen = {
                    form.findInputByTag(FORM_TAG_TYPE_TERTIARY)?.value != "Other"
                }
            }
        )


        return form
    }
}
