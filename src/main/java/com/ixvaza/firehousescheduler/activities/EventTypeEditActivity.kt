/*
 * Lets the user add a new event type or edit an existing one, and delete one that has been saved.
 * onCreate decides the mode from the launching intent's extras. In edit mode it loads the entity
 * by id. In both modes it attaches the active scheduler calendar and then the form. createForm
 * builds the inputs from eventType's current fields. The companion tags link each input to the
 * save handler, which reads the values back through the same tags, writes them onto eventType and
 * saves it in a database transaction. Because createForm reads eventType, eventType must be
 * settled before the form is built.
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
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.ColorPickerInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService

class EventTypeEditActivity : FormActivity() {
    private lateinit var binding: ActivityGenericEditBinding
    /**
     * Starts as a fresh entity for add mode and is replaced in onCreate when editing. The menu,
     * createForm, the save handler and the delete handler all share this one instance.
     */
    var eventType = EventTypeEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val extras = intent.extras
        // Any extras at all select edit mode, not only an "id" entry. A missing "id" makes
        // Bundle.getLong return 0.
        if (extras !== null) {
            title = "Edit Event Type"
            val eventType = Repository(EventTypeEntity::class).find(extras.getLong("id"))
            // The !! throws if find returns null, so edit mode requires an id that names a stored
            // event type.
            this.eventType = eventType!!
        } else {
            title = "Add Event Type"
        }

        // Runs in both modes, so a new type is tied to the active scheduler calendar before its
        // first save.
        this.eventType.calendar.attach(CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity)

        // Called only after eventType is final, because createForm takes every initial value from
        // it.
        attachForm(findViewById<ViewGroup>(R.id.activity_generic_edit))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_generic_save, menu)
        // Delete is hidden for system types and for unsaved types. For example, a new type has a
        // null id, so only Save is shown.
        menu.findItem(R.id.deleteButton).isVisible =
            !this@EventTypeEditActivity.eventType.isSystemType && this@EventTypeEditActivity.eventType.id != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.saveButton) {
            // Nothing is copied onto eventType unless validation passes; onValid runs only on
            // success.
            FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
                override fun onValid() {
                    val statisticType =
                        form.findInputByTag(FORM_TAG_STATISTIC_TYPE)!!.value
                    // Accrual fields are reset for a new type, or when the chosen statistic type
                    // differs from the stored variant. For example, an existing Totals type
                    // switched to the value of Periodically gets reset. An unchanged choice keeps
                    // the existing accrual fields.
                    if (eventType.id === null || eventType.accrualVariant?.value != statisticType) {
                        // If no variant's value matches, firstOrNull returns null, and that null
                        // is what gets passed to the reset.
                        val accrualVariant =
                            EventTypeEntity.AccrualVariant.values().firstOrNull { it.value == statisticType }
                        this@EventTypeEditActivity.eventType.resetAccrualFieldsForAccrualVariant(
                            accrualVariant
                        )
                    }

                    // Each cast must match the input type registered under the tag in createForm:
                    // TextInput gives String, SwitchInput gives Boolean and ColorPickerInput gives
                    // Int. A mismatch throws ClassCastException.
                    this@EventTypeEditActivity.eventType.name =
                        form.findInputByTag(FORM_TAG_NAME)!!.value as String
                    // The picker's Int color is turned back into a hex string. The !! throws if
                    // the conversion returns null.
                    this@EventTypeEditActivity.eventType.hexColor =
                        Util.hexStringFromColor(form.findInputByTag(FORM_TAG_EVENT_COLOR)!!.value as Int)!!
                    this@EventTypeEditActivity.eventType.useBackgroundColor =
                        form.findInputByTag(FORM_TAG_USE_BACKGROUND_COLOR)!!.value as Boolean
                    this@EventTypeEditActivity.eventType.hexBackgroundColor =
                        Util.hexStringFromColor(form.findInputByTag(FORM_TAG_BACKGROUND_COLOR)!!.value as Int)!!
                    this@EventTypeEditActivity.eventType.hasStatistics =
                        form.findInputByTag(FORM_TAG_TRACK_STATISTICS)!!.value as Boolean
                    this@EventTypeEditActivity.eventType.useAbbreviation =
                        form.findInputByTag(FORM_TAG_USE_ABBREVIATION)!!.value as Boolean
                    // Abbreviation is cast to a nullable String. The next assignment, like the
                    // negative text one below it, swaps a blank entry for a fixed default phrase,
                    // so those fields are never stored empty.
                    this@EventTypeEditActivity.eventType.abbreviation =
                        form.findInputByTag(FORM_TAG_ABBREVIATION)!!.value as String?
                    this@EventTypeEditActivity.eventType.timeEarnedText =
                        (form.findInputByTag(FORM_TAG_POSITIVE_TEXT)!!.value as String).ifBlank { "I earned time" }
                    this@EventTypeEditActivity.eventType.timeEarnedStatsText =
                        form.findInputByTag(FORM_TAG_POSITIVE_STATS)!!.value as String?
                    this@EventTypeEditActivity.eventType.timeUsedText =
                        (form.findInputByTag(FORM_TAG_NEGATIVE_TEXT)!!.value as String).ifBlank { "I used time" }
                    this@EventTypeEditActivity.eventType.timeUsedStatsText =
                        form.findInputByTag(FORM_TAG_NEGATIVE_STATS)!!.value as String?
                    this@EventTypeEditActivity.eventType.isTimeEarnedDefault =
                        form.findInputByTag(FORM_TAG_POSITIVE_HOURS_BY_DEFAULT)!!.value as Boolean
                    // Looks up the unit by the selected value. Only the Hours and Days values are
                    // offered in createForm, and any other value makes the !! throw.
                    this@EventTypeEditActivity.eventType.statsUnit =
                        EventTypeEntity.StatUnit.values()
                            .firstOrNull { it.value == form.findInputByTag(FORM_TAG_STATS_UNIT)!!.value as String }!!
                    this@EventTypeEditActivity.eventType.usePositiveBackgroundColor =
                        form.findInputByTag(FORM_TAG_USE_POSITIVE_BACKGROUND_COLOR)!!.value as Boolean
                    this@EventTypeEditActivity.eventType.hexPositiveBackgroundColor =
                        Util.hexStringFromColor(form.findInputByTag(FORM_TAG_POSITIVE_BACKGROUND_COLOR)!!.value as Int)!!
                    this@EventTypeEditActivity.eventType.useNegativeBackgroundColor =
                        form.findInputByTag(FORM_TAG_USE_NEGATIVE_BACKGROUND_COLOR)!!.value as Boolean
                    this@EventTypeEditActivity.eventType.hexNegativeBackgroundColor =
                        Util.hexStringFromColor(form.findInputByTag(FORM_TAG_NEGATIVE_BACKGROUND_COLOR)!!.value as Int)!!
                    // The save runs inside a transaction. The screen closes only on success. On
                    // error an alert is shown and the activity stays open with the entered values,
                    // so the user can retry.
                    db().transaction(body = {
                        this@EventTypeEditActivity.eventType.save()
                    }, success = {
                        finish()
                    }, error = {
                        Util.showAlert(
                            this@EventTypeEditActivity, "Error",
                            "There was an error saving your event type"
                        )
                    })
                }
            })
            // Save is reported as handled even when validation fails and nothing is saved.
            return true
        } else if (item.itemId == R.id.deleteButton) {
            // The delete transaction runs only from the dialog's confirm callback. Dismissing the
            // dialog leaves the entity untouched.
            Util.showAlert(
                this@EventTypeEditActivity, "Delete Event Type",
                "Are you sure you wish to delete this event type?" +
                        "\n\nThis will also delete ALL events of this type.", true,
                { _, _ ->
                    db().transaction(body = {
                        this@EventTypeEditActivity.eventType.delete()
                    }, success = {
                        finish()
                    }, error = {
                        Util.showAlert(
                            this@EventTypeEditActivity, "Error",
                            "There was an error deleting this event type"
                        )
                    })
                }
            )
            return true
        } else {
            // Items not handled here, such as the up arrow enabled in onCreate, go to the base
            // class.
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds two sections, details and statistics. Each input's initial value comes from
     * eventType, and each input is registered under a companion tag that the save handler uses to
     * find it again.
     */
    override fun createForm(): Form {
        val form = Form(this, layoutInflater)
        val eventTypeSection = form.createSection("Event Type Details")
        val nameInput = TextInput("Name", FORM_TAG_NAME)
        nameInput.initialValue = this.eventType.name
        nameInput.validator = Validation.required("Name is required")
        eventTypeSection.addInput(nameInput)
        val eventColorInput = ColorPickerInput("Event Color", FORM_TAG_EVENT_COLOR)
        // The stored hex string is converted to the Int color the picker works with. The save
        // handler reverses this conversion.
        eventColorInput.initialValue = Util.hexStringToColor(this.eventType.hexColor)
        eventColorInput.validator = Validation.required("Event color is required")
        eventTypeSection.addInput(eventColorInput)
        val useBackgroundColorInput = SwitchInput("Use Background Color", FORM_TAG_USE_BACKGROUND_COLOR)
        useBackgroundColorInput.initialValue = this.eventType.useBackgroundColor
        eventTypeSection.addInput(useBackgroundColorInput)
        val backgroundColorInput = ColorPickerInput("Background Color", FORM_TAG_BACKGROUND_COLOR)
        backgroundColorInput.initialValue = Util.hexStringToColor(this.eventType.hexBackgroundColor)
        // The lambda captures the switch input and reads its value each time it is evaluated, so
        // visibility follows the switch's current state, not its initial value.
        backgroundColorInput.hiddenWhen = { !(useBackgroundColorInput.value as Boolean) }
        eventTypeSection.addInput(backgroundColorInput)
        val useAbbreviationInput = SwitchInput("Use Abbreviation", FORM_TAG_USE_ABBREVIATION)
        useAbbreviationInput.initialValue = this.eventType.useAbbreviation
        eventTypeSection.addInput(useAbbreviationInput)
        val abbreviationInput = TextInput("Abbreviation", FORM_TAG_ABBREVIATION)
        abbreviationInput.validator = Validation.required("Abbreviation is required")
        abbreviationInput.initialValue = this.eventType.abbreviation
        abbreviationInput.hiddenWhen = { !(useAbbreviationInput.value as Boolean) }
        eventTypeSection.addInput(abbreviationInput)
        val statsSection = form.createSection("Statistics")
        val hasStatisticsInput = SwitchInput("Track Statistics", FORM_TAG_TRACK_STATISTICS)
        hasStatisticsInput.initialValue = this.eventType.hasStatistics
        statsSection.addInput(hasStatisticsInput)
        val statisticTypeInput = SelectInput("Statistic Type", FORM_TAG_STATISTIC_TYPE)
        // The when is used as an expression with no else branch, so it must cover every
        // AccrualVariant. Adding a variant fails to compile until a label is added here.
        statisticTypeInput.options = (EventTypeEntity.AccrualVariant.values().map {
            when (it) {
                EventTypeEntity.AccrualVariant.Totals -> Pair(it.value, "Totals")
                EventTypeEntity.AccrualVariant.Periodically -> Pair(it.value, "Accrual")
                EventTypeEntity.AccrualVariant.Event -> Pair(it.value, "By Event")
                EventTypeEntity.AccrualVariant.Contact -> Pair(it.value, "By Trade/Swap Partner")
            }
        })
        // A type with no accrual variant, such as a new one, starts with no selection.
        statisticTypeInput.initialValue = this.eventType.accrualVariant?.value
        // All statistics inputs from here to the stats unit are hidden by the Track Statistics
        // switch.
        statisticTypeInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(statisticTypeInput)
        val timeEarnedDefaultInput = SwitchInput("Positive hours by default", FORM_TAG_POSITIVE_HOURS_BY_DEFAULT)
        timeEarnedDefaultInput.initialValue = this.eventType.isTimeEarnedDefault
        timeEarnedDefaultInput.validator = Validation.required("${timeEarnedDefaultInput.label} must be set")
        timeEarnedDefaultInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(timeEarnedDefaultInput)
        val positiveTextInput = TextInput("Positive Text", FORM_TAG_POSITIVE_TEXT)
        positiveTextInput.validator = Validation.required("Positive text is required")
        positiveTextInput.initialValue = this.eventType.timeEarnedText
        positiveTextInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(positiveTextInput)
        val positiveStatsInput = TextInput("Positive Stats", FORM_TAG_POSITIVE_STATS)
        positiveStatsInput.validator = Validation.required("Positive stats text is required")
        positiveStatsInput.initialValue = this.eventType.timeEarnedStatsText
        positiveStatsInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(positiveStatsInput)
        val negativeTextInput = TextInput("Negative Text", FORM_TAG_NEGATIVE_TEXT)
        negativeTextInput.validator = Validation.required("Negative text is required")
        negativeTextInput.initialValue = this.eventType.timeUsedText
        negativeTextInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(negativeTextInput)
        val negativeStatsInput = TextInput("Negative Stats", FORM_TAG_NEGATIVE_STATS)
        negativeStatsInput.validator = Validation.required("Negative stats text is required")
        negativeStatsInput.initialValue = this.eventType.timeUsedStatsText
        negativeStatsInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(negativeStatsInput)
        val statsUnitInput = SelectInput("Stats Unit", FORM_TAG_STATS_UNIT)
        statsUnitInput.validator = Validation.required("Stats unit is required")
        // The stored value of each option is the StatUnit's value, which the save handler matches
        // against StatUnit.values().
        statsUnitInput.options = (listOf(
            Pair(EventTypeEntity.StatUnit.Hours.value, "Hours"),
            Pair(EventTypeEntity.StatUnit.Days.value, "Days")
        ))
        // Unlike accrualVariant, statsUnit is read without a null check, so every entity is
        // expected to carry a unit.
        statsUnitInput.initialValue = this.eventType.statsUnit.value
        statsUnitInput.hiddenWhen = { !(hasStatisticsInput.value as Boolean) }
        statsSection.addInput(statsUnitInput)
        // The positive and negative background switches are not given a hiddenWhen. They stay
        // visible even when statistics tracking is off, and only their color pickers depend on
        // them.
        val useTimeEarnedBackgroundColorInput = SwitchInput("Use Positive Background Color", FORM_TAG_USE_POSITIVE_BACKGROUND_COLOR)
        useTimeEarnedBackgroundColorInput.initialValue = this.eventType.usePositiveBackgroundColor
        statsSection.addInput(useTimeEarnedBackgroundColorInput)
        val positiveBackgroundColorInput = ColorPickerInput("Color", FORM_TAG_POSITIVE_BACKGROUND_COLOR)
        positiveBackgroundColorInput.initialValue = Util.hexStringToColor(this.eventType.hexPositiveBackgroundColor)
        // Shown only while the positive background switch is on. The save handler still reads and
        // stores this color either way.
        positiveBackgroundColorInput.hiddenWhen = { !(useTimeEarnedBackgroundColorInput.value as Boolean) }
        statsSection.addInput(positiveBackgroundColorInput)
        val useTimeUsedBackgroundColorInput = SwitchInput("Use Negative Background Color", FORM_TAG_USE_NEGATIVE_BACKGROUND_COLOR)
        useTimeUsedBackgroundColorInput.initialValue = this.eventType.useNegativeBackgroundColor
        statsSection.addInput(useTimeUsedBackgroundColorInput)
        val negativeBackgroundColorInput = ColorPickerInput("Color", FORM_TAG_NEGATIVE_BACKGROUND_COLOR)
        negativeBackgroundColorInput.initialValue = Util.hexStringToColor(this.eventType.hexNegativeBackgroundColor)
        // Like the positive color, this value is saved whether or not the switch is on.
        negativeBackgroundColorInput.hiddenWhen = { !(useTimeUsedBackgroundColorInput.value as Boolean) }
        statsSection.addInput(negativeBackgroundColorInput)
        return form
    }

    /**
     * The tags are the only link between the inputs built in createForm and the lookups in the
     * save handler. Each must be distinct, and a tag used in onValid must also be registered in
     * createForm, or the !! on findInputByTag throws.
     */
    companion object {
        /**
         * The values are spaced twenty apart; the code needs only that they differ.
         */
        private const val FORM_TAG_NAME = 10
        private const val FORM_TAG_EVENT_COLOR = 30
        private const val FORM_TAG_USE_BACKGROUND_COLOR = 50
        private const val FORM_TAG_BACKGROUND_COLOR = 70

        private const val FORM_TAG_USE_ABBREVIATION = 90
        private const val FORM_TAG_ABBREVIATION = 110

        private const val FORM_TAG_TRACK_STATISTICS = 130
        private const val FORM_TAG_STATISTIC_TYPE = 150
        private const val FORM_TAG_POSITIVE_HOURS_BY_DEFAULT = 170
        private const val FORM_TAG_POSITIVE_TEXT = 190
        private const val FORM_TAG_POSITIVE_STATS = 210
        private const val FORM_TAG_NEGATIVE_TEXT = 230
        private const val FORM_TAG_NEGATIVE_STATS = 250
        private const val FORM_TAG_STATS_UNIT = 270
        private const val FORM_TAG_USE_POSITIVE_BACKGROUND_COLOR = 290
        private const val FORM_TAG_POSITIVE_BACKGROUND_COLOR = 310
        private const val FORM_TAG_USE_NEGATIVE_BACKGROUND_COLOR = 330
        private const val FORM_TAG_NEGATIVE_BACKGROUND_COLOR = 350
    }
}
