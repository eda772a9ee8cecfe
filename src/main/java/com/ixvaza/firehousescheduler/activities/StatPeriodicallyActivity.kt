/*
 * Shows and edits how one event type accrues time, through a form whose setup fields write
 * straight into the stored event type and whose totals are refilled from the calendar service.
 * onCreate loads the event type from the intent extras and sets useDays before the form is
 * attached, because createForm reads both throughout. Each setup change saves the entity and calls
 * reloadData, which fetches stats on a pool thread and writes earned, used and available figures
 * back into info inputs, found by tag, on the UI thread. Two flags fold repeated requests during a
 * load into one follow-up load. The activity closes itself when the shared event bus posts
 * EventsUpdated.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.AsyncTask
import android.os.Bundle
import android.view.ViewGroup
import com.google.common.eventbus.Subscribe
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotalsTree
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.NumberInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import org.joda.time.DateTime

class StatPeriodicallyActivity : FormActivity() {
    private lateinit var binding: ActivityGenericEditBinding
    lateinit var eventType: EventTypeEntity
    private var eventEndDateMap: HashMap<String, DateTime>? = null
    /**
     * True from the start of a load until its callback has written the totals on the UI thread.
     */
    var isReloading = false
    /**
     * Set when reloadData is called during a load. Several calls in that time still give only one
     * extra load.
     */
    var isReloadQueued = false
    /**
     * When true, the number fields show and accept days, converted at 24 hours per day, while the
     * stored values stay in hours.
     */
    private var useDays = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Registration lets onEventUpdated receive bus events. The matching unregister is in
        // onDestroy.
        EventBusService.sharedInstance.eventBus.register(this)

        if (intent.extras != null) {
            val eventTypeRepo = Repository(EventTypeEntity::class)
            // The id comes from the "eventTypeId" long extra. The result is forced non-null, so an
            // unknown id throws here.
            eventType = eventTypeRepo.find(intent.extras!!.getLong("eventTypeId"))!!
            eventEndDateMap = eventTypeRepo.let {
                CalendarService.eventEndDateMapForAccrualVariant(
                        EventTypeEntity.AccrualVariant.values().firstOrNull { d -> d == eventType.accrualVariant }!!
                )

            }
            // This must be set before the form is built, since the labels and initial values below
            // depend on it.
            useDays = eventType.statsUnit === EventTypeEntity.StatUnit.Days
            title = eventType.name
        }

        val viewGroup = findViewById<ViewGroup>(R.id.activity_generic_edit)
        attachForm(viewGroup)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so totals refresh on return. The first run replaces the zero
        // placeholders.
        reloadData()
    }

    /**
     * Builds three sections. Every editable input saves eventType as soon as it changes and then
     * reloads the totals.
     */
    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val setupSection = FormSection("", form)
        form.addSection(setupSection)

        val statsUnitInput = SelectInput("Stats Unit", FORM_TAG_STATS_UNIT)
        statsUnitInput.options = (
                listOf(
                        EventTypeEntity.StatUnit.Hours.value to "Hours",
                        EventTypeEntity.StatUnit.Days.value to "Days"
                )
        )
        // The select works with the enum's string value, and onChange maps it back through
        // StatUnit.values().
        statsUnitInput.initialValue = eventType.statsUnit.value
        // Stored balances stay in hours whatever the unit. After the unit changes, both number
        // fields are rewritten from the stored hours in the new unit, e.g. 36 hours shows as
        // "1.50" with Days. The rewrite fires their onChange, so the stored hours are put back.
        statsUnitInput.onChange = { id: Any?, newValue: Any? ->
            eventType.statsUnit = EventTypeEntity.StatUnit.values().firstOrNull { s -> s.value == newValue as String }!!
            eventType.save()
            useDays = eventType.statsUnit === EventTypeEntity.StatUnit.Days
            val storedHours = eventType.timeCarriedOver to eventType.timeAccruedPerPeriod
            (form.findInputByTag(FORM_TAG_TIME_CARRIED_OVER) as NumberInput).setValue(
                    if (useDays) "%.2f".format((eventType.timeCarriedOver
                            ?: 0.0) / 24)
                    else eventType.timeCarriedOver?.let { x -> x.toString() } ?: "0")
            (form.findInputByTag(FORM_TAG_TIME_EARNED_PER_PERIOD) as NumberInput).setValue(
                    if (useDays) "%.2f".format((eventType.timeAccruedPerPeriod
                            ?: 0.0) / 24)
                    else eventType.timeAccruedPerPeriod?.let { x -> x.toString() } ?: "0")
            eventType.timeCarriedOver = storedHours.first
            eventType.timeAccruedPerPeriod = storedHours.second
            eventType.save()
            reloadData()
        }
        setupSection.addInput(statsUnitInput)

        val displaySection = form.createSection("Totals")

        // The label text is worked out once here from useDays. The unit handler rewrites only the
        // number fields, not these labels.
        val timeAvailableTotalInput = InfoInput(
                "${if (useDays) "Days" else "Hours"} available",
                FORM_TAG_TIME_AVAILABLE_TOTAL
        )
        timeAvailableTotalInput.resourceId = R.layout.form_input_info_compact
        // Shows zero until the first reloadData result arrives. This input uses only the first
        // half of the pair.
        timeAvailableTotalInput.value = (Pair(Util.getSpannableStatValue(0.0, eventType.statsUnit), null))
        displaySection.addInput(timeAvailableTotalInput)

        val timeEarnedUsedTotalInput = InfoInput(
                "${if (useDays) "Days" else "Hours"} earned/used",
                FORM_TAG_TIME_EARNED_USED_TOTAL
        )
        // First value is hours earned and second is hours used. Both show zero until reloadData
        // fills them.
        timeEarnedUsedTotalInput.value = (
                Pair(
                        Util.getSpannableStatValue(0.0, eventType.statsUnit),
                        Util.getSpannableStatValue(0.0, eventType.statsUnit, true)
                )
        )
        displaySection.addInput(timeEarnedUsedTotalInput)

        // Tag 0 is used because this label is never looked up.
        displaySection.addInput(LabelInput("Display hours from \"Accrual Start Date\" to date set", 0))

        // The chosen end date is kept in UserPreferences, not on the event type, so it is not
        // saved per event type.
        val endDateInput = DateInput("Display To", FORM_TAG_INCLUDE_EVENTS)
        endDateInput.initialValue = UserPreferences.statPeriodicallyEndDatePreference
        // The preference is stored before reloadData, so it already holds the new date when the
        // reload starts.
        endDateInput.onChange = { _: Any?, newValue: Any? ->
            UserPreferences.statPeriodicallyEndDatePreference = newValue as DateTime
            reloadData()
        }
        displaySection.addInput(endDateInput)

        val setupInput = form.createSection("Set Up")

        val accrualStartDateInput = DateInput("Accrual Start Date", FORM_TAG_START_EARNING_ON)
        accrualStartDateInput.initialValue = DateTime(eventType.accrualStartDate)
        accrualStartDateInput.validator = Validation.required("Accrual Start Date date is required")
        // Clearing is disabled, so onChange always gets a DateTime; a null value would fail the
        // cast.
        accrualStartDateInput.isAllowTimeClearable = false
        accrualStartDateInput.isAllowDateClearable = false
        accrualStartDateInput.onChange = { _: Any?, newValue: Any? ->
            eventType.accrualStartDate = newValue as DateTime
            eventType.save()
            reloadData()
        }
        setupInput.addInput(accrualStartDateInput)

        val timeCarriedOverInput = NumberInput("Start date current balance", true, FORM_TAG_TIME_CARRIED_OVER)
        // In days mode, hours are divided by 24 and shown with two decimals, e.g. 12.0 shows as
        // "0.50". In hours mode the Double is shown as is, e.g. "12.0". A null value shows as "0"
        // in hours mode and as "0.00" in days mode.
        timeCarriedOverInput.initialValue = (
                if (useDays) "%.2f".format((eventType.timeCarriedOver
                        ?: 0.0) / 24)
                else eventType.timeCarriedOver?.let { x -> x.toString() } ?: "0")
        // Only a numeric check is applied; a blank value is accepted and stored as 0.0.
        timeCarriedOverInput.validator = Validation.numeric("Start date current balance must be numeric")
        timeCarriedOverInput.onChange = { _: Any?, newValue: Any? ->
            val newString = newValue as String
            if (!newString.isNullOrBlank()) {
                // Days typed by the user are stored as hours, e.g. 2 days is saved as 48.0. A
                // blank field stores 0.0, and text that is not a number yet (".") keeps the value.
                eventType.timeCarriedOver = newString.toDoubleOrNull()?.let { if (useDays) it * 24 else it } ?: eventType.timeCarriedOver
            } else {
                eventType.timeCarriedOver = 0.0
            }
            eventType.save()
            reloadData()
        }
        setupInput.addInput(timeCarriedOverInput)


        val timeToEarnInput = NumberInput("Accrual rate", true, FORM_TAG_TIME_EARNED_PER_PERIOD)
        timeToEarnInput.initialValue = (
                if (useDays) "%.2f".format((eventType.timeAccruedPerPeriod
                        ?: 0.0) / 24)
                else eventType.timeAccruedPerPeriod?.let { x -> x.toString() } ?: "0")
        // Unlike the balance field, this field is required, but onChange still stores 0.0 if the
        // text is blank.
        timeToEarnInput.validator = Validation.required("Accrual rate is required")
        timeToEarnInput.onChange = { _: Any?, newValue: Any? ->
            if (!(newValue as String).isBlank()) {
                // Uses the same conversion as the balance, e.g. 0.5 typed in days mode is stored
                // as 12.0 hours. Text that does not parse keeps the previous rate.
                eventType.timeAccruedPerPeriod = newValue.toDoubleOrNull()?.let { if (useDays) it * 24 else it } ?: eventType.timeAccruedPerPeriod
            } else {
                eventType.timeAccruedPerPeriod = 0.0
            }
            eventType.save()
            reloadData()
        }
        setupInput.addInput(timeToEarnInput)

        val accrualFrequencyInput = SelectInput("Accrual Frequency", FORM_TAG_EARNING_PERIOD)
        // Option values are the enum's string values, and labels are the capitalized enum names.
        accrualFrequencyInput.options = (
                EventTypeEntity.AccrualPeriod.values().map { accrualPeriod -> accrualPeriod.value to accrualPeriod.name.capitalize() }
        )
        // Falls back to Weekly when the event type has no accrual period, and stores it, so the
        // figures use the frequency shown.
        accrualFrequencyInput.initialValue = (eventType.accrualPeriod
                ?: EventTypeEntity.AccrualPeriod.Weekly.also { eventType.accrualPeriod = it; eventType.save() }).value
        accrualFrequencyInput.validator = Validation.required("Accrual Frequency is required")
        // A value that matches no AccrualPeriod sets accrualPeriod to null.
        accrualFrequencyInput.onChange = { _: Any?, newValue: Any? ->
            eventType.accrualPeriod =
                    EventTypeEntity.AccrualPeriod.values().firstOrNull { accrualPeriod -> accrualPeriod.value == newValue as String }
            eventType.save()
            reloadData()
        }
        setupInput.addInput(accrualFrequencyInput)


        return form
    }

    /**
     * Starts a stats load unless one is already running, in which case it only queues one. The
     * flags are read and written only on the main thread: callers are UI handlers and onResume,
     * and the completion code runs in runOnUiThread.
     */
    fun reloadData() {
        if (isReloading) {
            isReloadQueued = true
            return
        }
        isReloading = true
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks, not on the
        // default serial executor.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                // Of the callback's three arguments, only the totals are used.
                CalendarService.sharedInstance.getStatsForEventType(
                        eventType,
                ) { _: List<EventObject>, _: EventTypeEntity, totals: Any? ->
                    runOnUiThread {
                        val totalsTree = totals as EventTotalsTree

                        (form.findInputByTag(FORM_TAG_TIME_EARNED_USED_TOTAL) as InfoInput).apply {
                            // hoursUsed is negated before display, so a stored -8.0 is passed as
                            // 8.0.
                            value = (
                                    Pair(
                                            Util.getSpannableStatValue(totalsTree.totals.hoursEarned, eventType.statsUnit),
                                            Util.getSpannableStatValue(totalsTree.totals.hoursUsed * -1, eventType.statsUnit, true)
                                    )
                            )
                        }

                        (form.findInputByTag(FORM_TAG_TIME_AVAILABLE_TOTAL) as InfoInput).apply {
                            value = (
                                    Pair(
                                            Util.getSpannableStatValue(
                                                    totalsTree.totals.hoursTotalReal,
                                                    eventType.statsUnit,
                                                    false,
                                                    true
                                            ),
                                            null
                                    )
                            )
                        }

                        // Cleared only after both inputs are written, so a queued load starts
                        // after the display has been updated.
                        isReloading = false

                        // A change arrived while loading; load again with the latest values
                        if (isReloadQueued) {
                            isReloadQueued = false
                            reloadData()
                        }
                    }
                }

                // The result comes back through the callback, not onPostExecute, so the task
                // returns nothing.
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Guava EventBus delivers every EventsUpdated here, and any such event closes the screen
     * whatever it contains.
     */
    @Subscribe
    fun onEventUpdated(@Suppress("UNUSED_PARAMETER") event: EventsUpdated) {
        finish()
    }

    /**
     * Each input has its own tag. reloadData and the unit handler find inputs by these values
     * through findInputByTag.
     */
    companion object {
        private const val FORM_TAG_START_EARNING_ON = 30
        private const val FORM_TAG_TIME_EARNED_PER_PERIOD = 70
        private const val FORM_TAG_EARNING_PERIOD = 90
        private const val FORM_TAG_TIME_CARRIED_OVER = 50
        private const val FORM_TAG_TIME_EARNED_USED_TOTAL = 110
        private const val FORM_TAG_TIME_AVAILABLE_TOTAL = 150
        private const val FORM_TAG_STATS_UNIT = 190
        private const val FORM_TAG_INCLUDE_EVENTS = 10
    }
}
