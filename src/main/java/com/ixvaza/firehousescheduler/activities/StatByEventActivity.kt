/*
 * Shows accrual statistics for a single event type and lets the user edit its set-up values.
 * onCreate loads the event type named by the intent's "eventTypeId" extra, then attaches a form
 * whose inputs save changes straight onto that entity and call reloadData. reloadData asks
 * CalendarService for totals off the main thread and writes them into the two info inputs on the
 * UI thread. eventType, useDays and the two reload flags are shared by the form callbacks and the
 * reload path. The screen subscribes to the shared event bus and closes itself whenever an
 * EventsUpdated event is posted.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.AsyncTask
import android.os.Bundle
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
import org.joda.time.DateTime

class StatByEventActivity : FormActivity() {
    companion object {
        /**
         * Tags let reloadData and the unit callback find inputs again through form.findInputByTag,
         * so each tag must stay unique within the form.
         */
        private const val FORM_TAG_INCLUDE_EVENTS = 10
        private const val FORM_TAG_TIME_EARNED_USED_TOTAL = 110
        private const val FORM_TAG_TIME_AVAILABLE_TOTAL = 150
        private const val FORM_TAG_TIME_CARRIED_OVER = 50
        private const val FORM_TAG_START_EARNING_ON = 30
        private const val FORM_TAG_STATS_UNIT = 190
    }

    /**
     * Set only when the intent has extras, but createForm and reloadData read it unconditionally,
     * so an intent without extras fails on first access.
     */
    lateinit var eventType: EventTypeEntity
    /**
     * Together with isReloading, this allows at most one stats run at a time and keeps at most one
     * follow-up; any number of requests made during a run collapse into that single queued run.
     */
    var isReloadQueued = false
    var isReloading = false
    private lateinit var binding: ActivityGenericEditBinding
    private var eventEndDateMap: HashMap<String, DateTime>? = null
    /**
     * True when the stats unit is Days. The carried-over balance is always stored in hours, and
     * this flag only decides how it is shown and parsed.
     */
    private var useDays = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Registration lets onEventUpdated receive EventsUpdated posts, and onDestroy removes it
        // again.
        EventBusService.sharedInstance.eventBus.register(this)

        // Read in the event type from the intent.
        if (intent.extras != null) {
            val repo = Repository(EventTypeEntity::class)
            // Both non-null assertions throw if no entity matches the id, so the screen cannot
            // open without a stored event type.
            eventType = repo.find(intent.extras!!.getLong("eventTypeId"))!! as EventTypeEntity
            eventEndDateMap =
                CalendarService.eventEndDateMapForAccrualVariant(
                    EventTypeEntity.AccrualVariant.values().find { it == eventType.accrualVariant }!!
                )
            useDays = eventType.statsUnit == EventTypeEntity.StatUnit.Days

            title = eventType.name
        }

        // Attach the form to its container view
        attachForm(findViewById(R.id.activity_generic_edit))
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // Totals are recomputed on every resume, so they reflect changes made on other screens.
        reloadData()
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        // -------------------------------------------------------------------- Unit display
        val unitSection = FormSection("", form)
        form.addSection(unitSection)

        val unitInput = SelectInput("Unit", FORM_TAG_STATS_UNIT).apply {
            options = (
                listOf(
                    Pair(EventTypeEntity.StatUnit.Hours.value, "Hours"),
                    Pair(EventTypeEntity.StatUnit.Days.value, "Days")
                )
            )
            initialValue = eventType.statsUnit.value

            // Switching units saves the entity, flips useDays and rewrites the carried-over field
            // in the new unit. For example, 36 stored hours show as "1.50" in Days. The
            // "available" and "earned/used" labels are set only in createForm, so they do not
            // change here.
            onChange = { _, newValue ->
                eventType.statsUnit =
                        EventTypeEntity.StatUnit.values().find { it.value == newValue as String }!!

                eventType.save()

                // We need to update this value everywhere this event type needs to be updated
                useDays = eventType.statsUnit == EventTypeEntity.StatUnit.Days
                val storedHours = eventType.timeCarriedOver
                (form.findInputByTag(FORM_TAG_TIME_CARRIED_OVER) as NumberInput).setValue(
                    if (useDays)
                        String.format("%.2f", (eventType.timeCarriedOver ?: 0.0) / 24)
                    else
                        eventType.timeCarriedOver?.toString() ?: "0")
                // The rewrite fires the field's onChange, which stored the rounded text: put the
                // hours back.
                eventType.timeCarriedOver = storedHours
                eventType.save()

                reloadData()
            }
        }

        unitSection.addInput(unitInput)

        // -------------------------------------------------------------------- Totals
        val totalsSection = form.createSection("Totals")

        val currentBalance =
            InfoInput(
                "${if (useDays) "Days" else "Hours"} available",
                FORM_TAG_TIME_AVAILABLE_TOTAL
            ).apply {
                resourceId = R.layout.form_input_info_compact
                // These are zero placeholders that stay until the first reload callback replaces
                // them.
                value = Util.getSpannableStatValue(0.0, eventType.statsUnit) to null
            }

        totalsSection.addInput(currentBalance)

        val hoursEarnedUsed =
            InfoInput(
                "${if (useDays) "Days" else "Hours"} earned/used",
                FORM_TAG_TIME_EARNED_USED_TOTAL
            ).apply {
                // The pair holds earned on the left and used on the right. The extra true flag on
                // the used value matches the used value passed in reloadData.
                value =
                    Util.getSpannableStatValue(0.0, eventType.statsUnit) to
                            Util.getSpannableStatValue(0.0, eventType.statsUnit, true)
            }
        totalsSection.addInput(hoursEarnedUsed)

        totalsSection.addInput(LabelInput("Display hours from \"Accrual Start Date\" to date set", 0))

        // ---------------- Allow user to set end date for stat period
        totalsSection.addInput(
            DateInput("Display To", FORM_TAG_INCLUDE_EVENTS).apply {
                // The end date is read from and written back to user preferences, so it persists
                // across visits and applies to every event type.
                initialValue = UserPreferences.statByEventEndDatePreference

                onChange = { _, newValue ->
                    UserPreferences.statByEventEndDatePreference = newValue as DateTime
                    reloadData()
                }
            }
        )

        // -------------------------------------------------------------------- Set Up
        val setupSection = form.createSection("Set Up")

        val firstTimeOnStat = DateInput("Accrual Start Date", FORM_TAG_START_EARNING_ON).apply {
            initialValue = DateTime(eventType.accrualStartDate)
            validator = Validation.required("Accrual Start Date is required")

            // With clearing disabled the picker cannot produce an empty value, which the
            // callback's cast to DateTime relies on.
            isAllowTimeClearable = false
            isAllowDateClearable = false

            onChange = { _, newValue ->
                eventType.accrualStartDate =
                        newValue as DateTime
                eventType.save()

                reloadData()
            }
        }

        setupSection.addInput(firstTimeOnStat)

        val startingBalance =
            NumberInput("Start date current balance", allowDecimal = true, FORM_TAG_TIME_CARRIED_OVER)
                .apply {
                    // Hours are shown as days to two decimals when useDays is set, so 36.0 hours
                    // shows as "1.50", and a missing value shows as zero.
                    initialValue =
                        if (useDays)
                            String.format("%.2f", (eventType.timeCarriedOver ?: 0.0) / 24)
                        else
                            eventType.timeCarriedOver?.toString() ?: "0"

                    validator = Validation.numeric("Start date current balance")

                    onChange = { _, newValue ->
                        if (!(newValue as String).isBlank())
                            // The field shows days when useDays is set, so entered days are
                            // multiplied by 24 and timeCarriedOver always stays in hours. For
                            // example, 1.5 days is stored as 36.0. A blank entry stores 0.0, and
                            // text that is not a number yet (".") keeps the value.
                            eventType.timeCarriedOver =
                                newValue.toDoubleOrNull()?.let { if (useDays) it * 24 else it } ?: eventType.timeCarriedOver
                        else
                            eventType.timeCarriedOver = 0.0

                        eventType.save()

                        reloadData()
                    }
                }

        setupSection.addInput(startingBalance)

        return form
    }

    fun reloadData() {
        // We don't want multiple reloads to be running at the same time, but we want to try and keep
        // the form as up to date as possible. So if there is currently a reload running we will queue
        // another run once it's done.
        if (isReloading) {
            isReloadQueued = true

            return
        }

        // The flag is set before the task starts and cleared only inside the stats callback, not
        // when doInBackground returns.
        isReloading = true

        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val calendarService = CalendarService.sharedInstance

                // The callback hands back an EventTotalsTree. Its form updates are posted to the
                // UI thread because views must not be touched from the background thread.
                calendarService.getStatsForEventType(
                    eventType
                ) { _, _, data ->
                    runOnUiThread {
                        val eventTotals = data as EventTotalsTree

                        val totalAvailableField = form.findInputByTag(FORM_TAG_TIME_AVAILABLE_TOTAL) as InfoInput
                        val totalEarnedUsedField = form.findInputByTag(FORM_TAG_TIME_EARNED_USED_TOTAL) as InfoInput

                        totalEarnedUsedField.value =
                            Util.getSpannableStatValue(eventTotals.totals.hoursEarned, eventType.statsUnit) to
                                    Util.getSpannableStatValue(eventTotals.totals.hoursUsed * -1, eventType.statsUnit, true)

                        totalAvailableField.value =
                            Util.getSpannableStatValue(eventTotals.totals.hoursTotalReal, eventType.statsUnit, zeroIsNegative = false, hideSign = true) to
                                    null

                        // Clearing the flag before checking the queue lets the queued reloadData
                        // call actually start a new run. For example, three edits made during one
                        // run produce exactly one more run.
                        isReloading = false

                        if (isReloadQueued) {
                            isReloadQueued = false

                            reloadData()
                        }
                    }
                }

                // The task returns at once, while the results arrive later through the callback
                // above.
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Guava's EventBus calls this for every posted EventsUpdated, whatever changed, and finish
     * closes the screen.
     */
    @SuppressWarnings("unused")
    @Subscribe
    fun onEventUpdated(event: EventsUpdated) {
        // This page is so simple that the only thing we care about are changes to the event type,
        // and I can't think of any edge cases that would make that triggered by anything else. So
        // just close the page when it gets triggered.
        finish()
    }
}
