/*
 * Builds and runs the main form for adding or editing a calendar, and writes the user's changes
 * straight into the calendar proxy owned by the host CalendarEditActivity. createForm lays out
 * sections for the title, the shift-type colours, Kelly/debit days (for a new calendar only) and
 * shift schedules. The input callbacks change the proxy's entities as values change. activate runs
 * on every resume: it rebuilds the shift-schedule buttons and re-syncs the colour pickers from the
 * proxy, so edits made on other screens show up when the user returns. Template choices come back
 * through onActivityResult and, like save and delete, are handed to the activity through the
 * listener.
 */
package com.ixvaza.firehousescheduler.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.appcompat.widget.AppCompatButton
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarEditActivity
import com.ixvaza.firehousescheduler.activities.CalendarEditFragmentInterface
import com.ixvaza.firehousescheduler.activities.CalendarEditInteractionInterface
import com.ixvaza.firehousescheduler.activities.ChooseShiftScheduleTemplateActivity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormFragment
import com.ixvaza.firehousescheduler.forms.FormInput
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.ColorPickerInput
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import org.joda.time.DateTime

/**
 * Needs a host that is a CalendarEditActivity and implements CalendarEditInteractionInterface,
 * since calendarProxy casts the activity and onAttach checks the context.
 */
class CalendarEditMainFragment : FormFragment(), CalendarEditFragmentInterface {

    /**
     * Assigned in onAttach, so reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: CalendarEditInteractionInterface
    /**
     * Resolved on first use and then cached, so every later access uses the same proxy object; the
     * cast throws ClassCastException if the activity is any other type.
     */
    val calendarProxy: CalendarEditActivity.CalendarProxy by lazy { (activity as CalendarEditActivity).calendarProxy }

    /**
     * Computed once: a calendar with no id counts as new, and the cached answer does not change if
     * an id is assigned later in this instance.
     */
    private val isEdit: Boolean by lazy { calendarProxy.calendarEntity.id != null }
    /**
     * Set before the chooser is launched, and persisted in onSaveInstanceState so it survives
     * recreation.
     */
    private var hasAddedShiftSchedule = false
    /**
     * Stays null until createForm runs; while it is null, activate only updates the title.
     */
    private var shiftScheduleSection: FormSection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true)

        // Launches the template chooser only for a new calendar (no id), and the flag, kept in
        // the saved state, keeps a re-attached or recreated instance from launching it again.
        hasAddedShiftSchedule = savedInstanceState?.getBoolean(STATE_HAS_ADDED_SHIFT_SCHEDULE) ?: hasAddedShiftSchedule
        if (!hasAddedShiftSchedule && calendarProxy.calendarEntity.id == null) {
            hasAddedShiftSchedule = true

            startActivityForResult(
                Intent(this.activity, ChooseShiftScheduleTemplateActivity::class.java),
                REQUEST_CHOOSE_SHIFT_SCHEDULE_TEMPLATE
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_HAS_ADDED_SHIFT_SCHEDULE, hasAddedShiftSchedule)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast at attach time rather than at the first listener call.
        if (context is CalendarEditInteractionInterface) {
            listener = context
        } else {
            throw RuntimeException("Context must implement CalendarEditInteractionInterface")
        }
    }

    override fun prepareOptionsMenu(menu: Menu) {
        // Delete appears only for an existing calendar; the safe calls skip any item the inflated
        // menu lacks.
        menu.findItem(R.id.deleteButton)?.isVisible = isEdit
        menu.findItem(R.id.saveButton)?.title = "Save"
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Applies the same settings as prepareOptionsMenu, so the menu looks the same whichever
        // path builds it.
        menu.findItem(R.id.deleteButton)?.isVisible = isEdit
        menu.findItem(R.id.saveButton)?.title = "Save"
    }

    override fun onResume() {
        super.onResume()

        // Refreshes on each resume, so schedules or shift types changed while another screen was
        // in front are shown.
        activate()
    }

    override fun activate() {
        requireActivity().title = if (isEdit) "Edit Calendar" else "Add Calendar"

        // Returns early when the form has not been created yet.
        val shiftScheduleSection = shiftScheduleSection ?: return

        // Collects the per-schedule buttons, marked by a ShiftScheduleProxy userInfo, into a
        // separate list before removing them, so the section is not changed while it is being
        // iterated; the add button has no such userInfo and stays.
        val list =
            mutableListOf<FormInput>(); for (input in shiftScheduleSection.inputs) { if (input.userInfo is CalendarEditActivity.ShiftScheduleProxy) list.add(input) }
        val inputsToRemove = list

        for (input in inputsToRemove) {
            shiftScheduleSection.removeInput(input)
        }

        // Drops schedules flagged as deleted and orders the rest by start date, so a schedule
        // starting in March gets its button before one starting in June.
        val shiftScheduleProxiesSorted = calendarProxy.shiftSchedules
            .filter { !it.isDeleted }
            .sortedBy { it.shiftScheduleEntity.startDate }

        for (shiftScheduleProxy in shiftScheduleProxiesSorted) {
            val input =
                ButtonInput(
                    DateUtils.formatDate(DateTime(shiftScheduleProxy.shiftScheduleEntity.startDate))!!,
                    0
                )
            input.onConfigure = { v ->
                v as AppCompatButton
            }
            // Each closure captures its own proxy, so a click opens the schedule that button
            // shows.
            input.onClick = {
                listener.onShiftScheduleClicked(shiftScheduleProxy)
            }
            input.userInfo = shiftScheduleProxy
            shiftScheduleSection.addInput(input)
        }

        // Re-reads every shift-type picker from its proxy: a name of "B" gives the label "Shift
        // B", and a null or blank name gives an empty label.
        for(input in form.allInputs()) {
            if(input is ColorPickerInput) {
                val proxy = input.userInfo
                if(proxy is CalendarEditActivity.ShiftTypeProxy) {
                    val name = proxy.shiftTypeEntity.name
                    input.label = if (name.isNullOrBlank()) "" else "Shift $name"
                    input.value = Util.hexStringToColor(proxy.shiftTypeEntity.hexColor)
                }
            }
        }

        // The cast assumes the input tagged FORM_TAG_OFF_SHIFT_COLOR is a ColorPickerInput, as
        // createForm makes it.
        form.findInputByTag(FORM_TAG_OFF_SHIFT_COLOR)?.apply {
            this as ColorPickerInput

            value = Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)
        }
    }

    override fun createForm(): Form {
        val form = Form(requireContext(), requireActivity().layoutInflater)

        val calendarDetailsSection = form.createSection("Calendar Details")

        // The title is copied back to the entity only in save, not on each change.
        val titleInput = TextInput("Title", FORM_TAG_NAME)
        titleInput.initialValue = calendarProxy.calendarEntity.title
        titleInput.validator = Validation.required("Title is required")
        calendarDetailsSection.addInput(titleInput)

        val shiftTypesSection = form.createSection("Shift Types")

        val chooseShiftLabelsButton = ButtonInput("Set Shift Labels", FORM_TAG_SET_SHIFT_LABELS)
        // Lets the user rename all shift types at once, either as numbers or as letters, in the
        // order of calendarProxy.shiftTypes.
        chooseShiftLabelsButton.onClick = {
            AlertDialog.Builder(requireActivity())
                .setNeutralButton("Cancel", null)
                .setItems(arrayOf("Numbers", "Letters")) { dialogInterface, i ->
                    if (i == 0) {
                        // Finds the picker linked to each proxy through userInfo; the cast throws
                        // if no picker matches. With three shift types, the names become "1", "2"
                        // and "3".
                        calendarProxy.shiftTypes.forEachIndexed { index, shiftTypeProxy ->
                            val input = shiftTypesSection.inputs.find { it.userInfo == shiftTypeProxy } as ColorPickerInput
                            shiftTypeProxy.shiftTypeEntity.name = (index + 1).toString()
                            input.label = "Shift ${shiftTypeProxy.shiftTypeEntity.name}"
                            // The label is set directly on the input, so it is redrawn here to
                            // show the new name.
                            input.refreshDisplay()
                        }
                    } else if (i == 1) {
                        calendarProxy.shiftTypes.forEachIndexed { index, shiftTypeProxy ->
                            val input = shiftTypesSection.inputs.find { it.userInfo == shiftTypeProxy } as ColorPickerInput
                            // Index 0 maps to "A" and index 2 maps to "C".
                            shiftTypeProxy.shiftTypeEntity.name = ('A'..'Z').toList()[index].toString()
                            input.label = "Shift ${shiftTypeProxy.shiftTypeEntity.name}"
                            input.refreshDisplay()
                        }
                    }

                    dialogInterface.dismiss()
                }
                .create()
                .show()
        }

        shiftTypesSection.addInput(chooseShiftLabelsButton)

        for (shiftTypeProxy in calendarProxy.shiftTypes) {
            // A null or blank name gives an empty label; otherwise the label is "Shift <name>".
            val labelSuffix = shiftTypeProxy.shiftTypeEntity.name.run { if (isNullOrBlank()) "" else "Shift $this" }
            val colorPickerInput = ColorPickerInput(labelSuffix)
            // Unlike the off-shift colour, there is no fallback here: a null hexColor throws.
            colorPickerInput.initialValue = Util.hexStringToColor(shiftTypeProxy.shiftTypeEntity.hexColor!!)
            colorPickerInput.userInfo = shiftTypeProxy
            // Writes each colour change back to this proxy's entity; a null value is stored as
            // light gray.
            colorPickerInput.onChange = { _, value ->
                shiftTypeProxy.shiftTypeEntity.hexColor = Util.hexStringFromColor(value as Int? ?: Color.LTGRAY)
            }
            shiftTypesSection.addInput(colorPickerInput)
        }

        val offShiftColorInput = ColorPickerInput("Off", FORM_TAG_OFF_SHIFT_COLOR)
        // Falls back to light gray when the stored hex gives no colour.
        offShiftColorInput.initialValue = Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor) ?: Color.LTGRAY
        offShiftColorInput.onChange = { _, value ->
            calendarProxy.calendarEntity.offShiftHexColor = Util.hexStringFromColor(value as Int? ?: Color.LTGRAY)
        }
        shiftTypesSection.addInput(offShiftColorInput)

        // The Kelly/debit section exists only when adding a calendar; on edit, none of these proxy
        // fields are set from this form.
        if (!isEdit) {
            val kellyDaySection = form.createSection("Kelly/Debit Days")

            val configureKellyDaysButton =
                SwitchInput("Configure Kelly/debit days", FORM_TAG_CONFIGURE_KELLYDAYS)
            configureKellyDaysButton.onChange = { _, value -> calendarProxy.configureKellyDays = value as Boolean }
            kellyDaySection.addInput(configureKellyDaysButton)

            val kellyDayInfoLabel =
                LabelInput("Enter the date of your next Kelly/debit day, and how often they happen (in days)", 0)
            // The label and the three inputs after it stay hidden while the switch is off.
            kellyDayInfoLabel.hiddenWhen = {
                !configureKellyDaysButton.value
            }
            kellyDaySection.addInput(kellyDayInfoLabel)

            val startingDateInput = DateInput("Next Kelly/debit day", FORM_TAG_KELLY_DAY_FIRST_DATE)
            startingDateInput.mode = DateInput.Mode.DATE
            startingDateInput.hiddenWhen = { !configureKellyDaysButton.value }
            startingDateInput.validator = Validation.compose(Validation.required("You have to enter your next Kelly/debit day"))
            startingDateInput.onChange = { _, value -> calendarProxy.kellyDayFirstDate = value as DateTime }
            kellyDaySection.addInput(startingDateInput)

            val kellyDayIntervalInput =
                SelectInput("Kelly/debit day frequency", FORM_TAG_KELLY_DAY_INTERVAL)
            // Pairs each value with its text: 1 gives "Every 1 day" and 7 gives "Every 7 days".
            kellyDayIntervalInput.options = (1..30).map { it to "Every $it day${if (it == 1) "" else "s"}" }
            kellyDayIntervalInput.hiddenWhen = { !configureKellyDaysButton.value }
            kellyDayIntervalInput.validator = Validation.compose(
                Validation.custom { firstValid, errorBuilder ->
                    firstValid ?: errorBuilder.addError("You have to set your Kelly/debit day frequency")
                    errorBuilder
                }
            )
            kellyDayIntervalInput.onChange = { _, value -> calendarProxy.kellyDayInterval = value as Int }
            kellyDaySection.addInput(kellyDayIntervalInput)

            val kellyDayLabelInput = SelectInput("Label", FORM_TAG_KELLY_DAY_LABEL)
            // initialValue only preselects the option; calendarProxy.kellyDayLabel is written only
            // when onChange fires.
            kellyDayLabelInput.initialValue = "Kelly day"
            kellyDayLabelInput.options = listOf(
                "Kelly day" to "Kelly day",
                "Debit day" to "Debit day"
            )
            kellyDayLabelInput.hiddenWhen = { !configureKellyDaysButton.value }
            kellyDayLabelInput.onChange = { _, value -> calendarProxy.kellyDayLabel = value as String }
            kellyDaySection.addInput(kellyDayLabelInput)
        }

        // Stored in the field so activate can later insert the schedule buttons into this section.
        shiftScheduleSection = form.createSection("Shift Schedules")

        val addShiftScheduleButton = ButtonInput("Add a Shift Schedule", FORM_TAG_ADD_SHIFT_SCHEDULE)
        addShiftScheduleButton.validator = Validation.custom { firstValid, errorBuilder ->
            // The section always contains the add button itself
            if (shiftScheduleSection!!.inputs.size <= 1) {
                errorBuilder.addError("At least one shift schedule is required")
            }

            errorBuilder
        }
        addShiftScheduleButton.onClick = {
            startActivityForResult(
                Intent(this.activity, ChooseShiftScheduleTemplateActivity::class.java),
                REQUEST_CHOOSE_SHIFT_SCHEDULE_TEMPLATE
            )
        }
        shiftScheduleSection!!.addInput(addShiftScheduleButton)

        return form
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled chooser, another request code or a missing intent is ignored.
        if (requestCode == REQUEST_CHOOSE_SHIFT_SCHEDULE_TEMPLATE && resultCode == Activity.RESULT_OK && data != null) {
            // Any "type" other than "template" or "custom" is ignored.
            when (data.getStringExtra("type")) {
                "template" -> {
                    // A missing pattern becomes an empty string, while shiftTypeData is passed on
                    // even if null.
                    val shiftScheduleTemplateType = data.getStringExtra(
                        "pattern"
                    ) ?: ""
                    val shiftScheduleTypeData = data.getStringExtra(
                        "shiftTypeData"
                    )
                    // Falls back to the current time when the extra is missing or
                    // fromRFC3339String yields null.
                    val shiftScheduleStartDate = data.getStringExtra(
                        "startDate"
                    )
                        ?.let { DateUtils.fromRFC3339String(it) }
                        ?: DateTime()

                    listener.onSelectedShiftScheduleTemplate(
                        shiftScheduleTemplateType,
                        shiftScheduleTypeData,
                        shiftScheduleStartDate
                    )
                }

                "custom" -> {
                    // Defaults to a single shift when the extra is absent.
                    val numberOfShifts = data.getIntExtra(
                        "numberOfShifts",
                        1
                    )

                    listener.onSelectedShiftScheduleCustom(numberOfShifts)
                }
            }
        }
    }

    /**
     * Other fields have already reached the proxy through onChange callbacks; only the title is
     * copied here, and only after the whole form validates.
     */
    override fun save() {
        FormHelper.validateAndShowErrors(form, object: FormHelper.OnValidateListener {
            override fun onValid() {
                // Casting to the non-null String type throws if the title value is null.
                calendarProxy.calendarEntity.title = form.findInputByTag(FORM_TAG_NAME)?.value as String

                listener.onSaveClicked(this@CalendarEditMainFragment)
            }
        })
    }

    override fun delete() {
        val activity = requireActivity()
        // The listener is told to delete only from the click callback passed to the confirmation
        // dialog.
        Util.showAlert(activity, "Delete Calendar", "Are you sure you wish to delete this calendar?", true,
            { _, i -> listener.onDeleteClicked(this@CalendarEditMainFragment) }
        )
    }

    companion object {

        /**
         * Request code used both for the automatic launch in onCreate and for the add-schedule
         * button.
         */
        const val REQUEST_CHOOSE_SHIFT_SCHEDULE_TEMPLATE: Int = 1000
        private const val STATE_HAS_ADDED_SHIFT_SCHEDULE = "hasAddedShiftSchedule"
        /**
         * The form tags below are distinct, so findInputByTag resolves each one to a single input.
         */
        const val FORM_TAG_NAME: Int = 1
        const val FORM_TAG_SET_SHIFT_LABELS: Int = 20
        const val FORM_TAG_ADD_SHIFT_SCHEDULE: Int = 10
        const val FORM_TAG_CONFIGURE_KELLYDAYS: Int = 30
        const val FORM_TAG_KELLY_DAY_FIRST_DATE: Int = 40
        const val FORM_TAG_KELLY_DAY_INTERVAL: Int = 50
        const val FORM_TAG_KELLY_DAY_LABEL: Int = 60
        const val FORM_TAG_OFF_SHIFT_COLOR: Int = 70
    }
}
