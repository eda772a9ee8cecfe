/*
 * A screen for creating a calendar event or editing a saved one, with separate handling for
 * repeating events. onCreate settles eventObject, either as a new entity in the active calendar or
 * as the row named by the eventId extra, optionally narrowed to one occurrence. createForm then
 * builds every input from eventObject, and later code finds those inputs again through the
 * FORM_TAG constants. On save, the form is validated and populateEntityWithFormState copies the
 * input values into an entity inside a db() transaction; a repeating event first asks whether the
 * change covers one occurrence or all later ones. Deletion goes through the companion's
 * deleteEvent.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.lorribex.fluid.Entity
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.lorribex.fluid.querybuilder.components.or
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormInput
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.NumberInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.forms.inputs.TextAreaInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.EventRecurrenceDayOfWeek
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyYearly
import org.apache.commons.lang3.math.NumberUtils
import org.joda.time.DateTime
import org.joda.time.Weeks
import kotlin.jvm.internal.Ref

class EventEditActivity : FormActivity() {

    /**
     * The fixed choices for the Repeat input. Index 0 is null and is shown as "Never"; the other
     * entries are option values that are matched back to a saved event by title.
     */
    private val recurrenceRules: List<SchedulerEventRecurrenceRule?>
    /**
     * The first event type named exactly "Comp Time", found in createForm; it is null when no such
     * type exists.
     */
    internal var compTimeEventTypeEntity: EventTypeEntity? = null
    /**
     * Set in onCreate before the form is built; reading it earlier throws, as with any lateinit
     * property.
     */
    internal lateinit var eventObject: SchedulerEventObject
    private lateinit var binding: ActivityGenericEditBinding

    override fun requiresActiveSubscription(): Boolean {
        return true
    }

    /**
     * Runs when the activity object is constructed, so the two "This week's day" rules are fixed
     * to the date the screen was opened.
     */
    init {
        val now = DateTime()
        // In Joda, 1 is Monday and 7 is Sunday.
        val dayOfWeek = now.dayOfWeek // The ISO Day of week
        val weekOfYear = now.weekOfWeekyear
        // The count runs from the first of the month at the same time of day. On the 15th, 14 days
        // have passed, which is 2 whole weeks, so the result is 3; days 1 to 7 give 1.
        val weekOfMonth = Weeks.weeksBetween(now.withDayOfMonth(1), now).weeks + 1

        // "Every Year" and "This week's day (yearly)" share the same frequency and interval, so
        // only the title tells them apart when a saved rule is matched in createForm.
        this.recurrenceRules = listOf(
                null,
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyDaily, 1, null, "Every Day"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 1, null, "Every Week"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 2, null, "Every 2 Weeks"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 3, null, "Every 3 Weeks"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyWeekly, 4, null, "Every 4 Weeks"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyMonthly, 1, null, "Every Month"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyYearly, 1, null, "Every Year"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyDaily, null, null, "Custom Days"),
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyYearly, 1, null, "This week's day (yearly)").also { recurrenceRule ->
                    recurrenceRule.daysOfTheWeek = listOf(EventRecurrenceDayOfWeek(dayOfWeek, weekOfYear))
                },
                SchedulerEventRecurrenceRule(EventRecurrenceFrequencyMonthly, 1, null, "This week's day (monthly)").also { recurrenceRule ->
                    recurrenceRule.daysOfTheWeek = listOf(EventRecurrenceDayOfWeek(dayOfWeek, weekOfMonth))
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericEditBinding.inflate(layoutInflater)

        val view = binding.root
        setContentView(view) // Make sure to pass the root view

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Add Event"
        // This fallback is a new, unsaved entity. The !! throws if no calendar is active.
        eventObject = SchedulerEventObject(
                EventEntity(), CalendarService.sharedInstance.activeSchedulerCalendar!!
        )
        // Only the new entity is attached here; an entity loaded for editing below keeps the
        // calendar it was saved with.
        eventObject.eventEntity.calendar.attach(CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity)

        val extras = intent.extras

        // getLong returns 0 for a missing key, so 0 means "add" and any other id means "edit".
        if (extras != null && extras.getLong("eventId") != 0L) {
            title = "Edit Event"
            // The !! throws if no row has that id.
            val eventEntity = Repository(EventEntity::class).find(extras.getLong("eventId"))!!

            eventObject = SchedulerEventObject(eventEntity, CalendarService.sharedInstance.activeSchedulerCalendar!!)


            // The occurrence range is applied only when both millisecond extras are non-zero; if
            // just one is present, the event is edited without an occurrence range.
            if (extras.getLong("occurrenceStartDateMillis") != 0L && extras.getLong("occurrenceEndDateMillis") != 0L) {
                eventObject.occurrenceStartDate = DateTime(extras.getLong("occurrenceStartDateMillis"))
                eventObject.occurrenceEndDate = DateTime(extras.getLong("occurrenceEndDateMillis"))
            }
        }


        val rootView = findViewById<ViewGroup>(R.id.activity_generic_edit)
        // From this point eventObject is final; createForm reads it for every initial value.
        attachForm(rootView)


        // Needs the form's inputs, so it follows the form attachment.
        updateStatsUnit()
    }

    /**
     * Runs on first display and again on each return to the screen.
     */
    override fun onResume() {
        super.onResume()

        (form.findInputByTag(FORM_TAG_START_DATE) as DateInput?)?.let { defaultStartDateInput ->
            defaultStartDateInput.onChange.invoke(defaultStartDateInput.value, defaultStartDateInput.value) // Trigger the onChange callback to process the initial value
        }

        (form.findInputByTag(FORM_TAG_CHOOSE_CONTACT) as SelectInput?)?.let { chooseContactInput ->
            val options = EntityQueryBuilder(ContactEntity::class)
                    .where(
                            or()
                                    .where("calendarId", eventObject.eventEntity.calendarId.toString())
                                    .whereNull("calendarId")
                    )
                    .orderBy("name")
                    .all()
                    .map { Pair(it, it.name!!) }

            chooseContactInput.options = options
            chooseContactInput.refreshDisplay()
        }
    }


    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_save, menu)

        // Conditionally show delete button
        val deleteButton = menu.findItem(R.id.deleteButton)
        // A null id means the event is not saved yet, so there is nothing to delete.
        deleteButton.isVisible = eventObject.eventEntity.id != null

        return true
    }

    /**
     * All inputs read here are cast non-null, apart from alerts, contact, hours and repeat. Call this
     * only after validation has passed, or a missing or empty value throws ClassCastException or
     * NullPointerException.
     */
    internal fun populateEntityWithFormState(entity: EventEntity) {
        val isAllDay = form.findInputByTag(FORM_TAG_ALL_DAY)?.value as Boolean
        val startDate = form.findInputByTag(FORM_TAG_START_DATE)?.value as DateTime
        val endDate = form.findInputByTag(FORM_TAG_END_DATE)?.value as DateTime
        val setHours = form.findInputByTag(FORM_TAG_SET_HOURS)?.value as Boolean
        val hours = NumberUtils.toDouble(form.findInputByTag(FORM_TAG_HOURS)?.value as String?)
        val title = form.findInputByTag(FORM_TAG_TITLE)?.value as String
        val eventType = form.findInputByTag(FORM_TAG_EVENT_TYPE)?.value as EventTypeEntity
        val alert = form.findInputByTag(FORM_TAG_ALERT1)?.value as Double?
        val alert2 = form.findInputByTag(FORM_TAG_ALERT2)?.value as Double?
        val notes = form.findInputByTag(FORM_TAG_NOTES)?.value as String
        val contact = form.findInputByTag(FORM_TAG_CHOOSE_CONTACT)?.value as ContactEntity?
        val isTimeLost = form.findInputByTag(FORM_TAG_IS_TIME_LOST)?.value as Boolean
        // Recurrence interval & end date
        val recurrenceRuleInput = form.findInputByTag(FORM_TAG_REPEAT)
        val recurrenceEndInput = form.findInputByTag(FORM_TAG_REPEAT_END)
        val recurrenceForeverInput = form.findInputByTag(FORM_TAG_REPEAT_FOREVER)
        val recurrenceIntervalInput = form.findInputByTag(FORM_TAG_REPEAT_CUSTOM_DAYS)
        // The chosen rule object is changed in place below, then serialised with toJson into
        // recurrenceObject; a null choice ("Never") leaves recurrenceObject null.
        val recurrenceRule = recurrenceRuleInput?.value as SchedulerEventRecurrenceRule?
        if (recurrenceRule != null) {
            var recurrenceEndDate: DateTime? = recurrenceRule.recurrenceEnd
            var recurrenceInterval = recurrenceRule.interval

            // Only visible inputs count. An on Forever switch clears the end; otherwise a visible
            // Repeat End value replaces the rule's own end; failing both, the rule keeps the end
            // it had.
            if (recurrenceForeverInput != null && !recurrenceForeverInput.isHidden() && recurrenceForeverInput.value == true) {
                recurrenceEndDate = null
            } else if (recurrenceEndInput != null && !recurrenceEndInput.isHidden() && recurrenceEndInput.value != null) {
                recurrenceEndDate = recurrenceEndInput.value as DateTime
            }

            // A visible, non-empty Custom Days value replaces the rule's interval;
            // NumberUtils.toInt gives 0 for text that is not a number.
            if (recurrenceIntervalInput != null && !recurrenceIntervalInput.isHidden() && recurrenceIntervalInput.value != null && (recurrenceIntervalInput.value as String).length > 0) {
                recurrenceInterval = NumberUtils.toInt(recurrenceIntervalInput.value as String)
            }

            recurrenceRule.interval = recurrenceInterval
            // A chosen end date is stretched to the end of its day, so occurrences on that last
            // day still fall inside the range.
            recurrenceRule.recurrenceEnd = if (recurrenceEndDate == null) null else DateUtils.endOfDay(recurrenceEndDate)
        }

        // The target may be a different entity from eventObject's own, so the calendar is copied
        // across explicitly.
        entity.calendar.attach(eventObject.eventEntity.calendar.get())
        entity.allDay = isAllDay
        // All-day events are widened to whole days: the start goes to the start of its day and the
        // end to the end of its day. Timed events keep their exact times.
        entity.startDate = if (isAllDay) DateUtils.beginningOfDay(DateTime(startDate)) else startDate
        entity.endDate = if (isAllDay) DateUtils.endOfDay(DateTime(endDate)) else endDate
        entity.recurrenceObject = recurrenceRule?.toJson()

        // For a type counted in days, the form value is in days and is stored as hours. With Set
        // Hours on and "2" entered, 48.0 is stored; a value of 0, or Set Hours off, stores null.
        val hoursMultiplier = if (eventType.statsUnit == EventTypeEntity.StatUnit.Days) 24 else 1
        entity.hours = if (setHours && hours > 0) (hours * hoursMultiplier) else null
        entity.title = title

        entity.eventType.attach(eventType)
        entity.isTimeLost = isTimeLost

        // A contact is kept only when the event type has a target; otherwise any earlier contact
        // is detached.
        entity.contact.attach(if (eventType.hasTarget) contact else null)

        entity.alert = alert
        entity.alert2 = alert2

        entity.notes = notes
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The save branch returns true at once, while the actual save happens later in the
        // validation callback or in the dialog.
        return if (item.itemId == R.id.saveButton) {
            FormHelper.validateAndShowErrors(form, object : FormHelper.OnValidateListener {
                override fun onValid() {
                    // A saved entity has a primary key; this decides whether the recently-used
                    // list is updated and is passed on to FinishAfterSave.
                    val isEdit = eventObject.eventEntity.primaryKeyValue != null

                    // Save the event type used for this event to the "recently used" queue
                    if (!isEdit) {
                        val calendar = eventObject.calendar
                        if (calendar is SchedulerCalendarObject) {
                            val calendarEntity = (calendar as SchedulerCalendarObject).calendarEntity
                            UserPreferences.addRecentlyUsedEventType(calendarEntity, form.findInputByTag(FORM_TAG_EVENT_TYPE)?.value as EventTypeEntity)
                        }
                    }

                    // This test looks at eventObject before any form value is written into its
                    // entity, so the branch follows the saved event and not the Repeat choice now
                    // in the form.
                    if (!eventObject.hasRecurrenceRules()) {
                        // This is not a recurring entity so the user is simply updating it, not asked how to handle recurrence
                        populateEntityWithFormState(eventObject.eventEntity)

                        // Runs SaveEventAndDerived and FinishAfterSave through db().transaction;
                        // the last lambda shows the error text in an alert.
                        db().transaction(
                                SaveEventAndDerived(this@EventEditActivity),
                                FinishAfterSave(this@EventEditActivity, isEdit),
                                { error ->
                                    Util.showAlert(this@EventEditActivity, "Error", error.toString(), false, { _, _ -> })
                                }
                        )
                    } else {
                        // Both ranges are worked out from the stored start and end dates around
                        // eventObject.startDate, before the form overwrites anything. They are
                        // null when the entity has no recurrence rule.
                        val previousOccurrenceRange = if (eventObject.eventEntity.recurrenceRule != null) eventObject.eventEntity.recurrenceRule!!.getPreviousOccurrence(
                                eventObject.startDate,
                                DateTime(eventObject.eventEntity.startDate),
                                DateTime(eventObject.eventEntity.endDate)
                        )
                        else null
                        // The forward search stops at the rule's end date, or 100 years after this
                        // occurrence's end for a rule that repeats forever.
                        val nextOccurrenceRange = if (eventObject.eventEntity.recurrenceRule != null) eventObject.eventEntity.recurrenceRule!!.getNextOccurrence(
                                eventObject.startDate,
                                DateTime(eventObject.eventEntity.startDate),
                                DateTime(eventObject.eventEntity.endDate),
                                eventObject.eventEntity.recurrenceRule?.recurrenceEnd ?: eventObject.endDate.plusYears(100) // Default to 100 years from current occurrence
                        )
                        else null

                        // A recurrence rule exists so ask if this is supposed to update all future events,
                        // including this one, or just the one selected
                        val newEntity = Ref.ObjectRef<EventEntity>().apply { element = EventEntity() }

                        // Dialog item 0 means this occurrence only and item 1 means this and all
                        // later occurrences; that index goes to OnValidSaveChoice. The newEntity
                        // holder is shared with OnValidFinishAction. Cancel closes the dialog
                        // without saving.
                        AlertDialog.Builder(this@EventEditActivity)
                                .setTitle("This is a repeating event")
                                .setItems(arrayOf<CharSequence>("Update This Event Only", "Update All Future Events")) { dialogInterface, i ->
                                    db().transaction(
                                            OnValidSaveChoice(i, this@EventEditActivity, newEntity, nextOccurrenceRange, previousOccurrenceRange),
                                            OnValidFinishAction(newEntity, this@EventEditActivity),
                                            { error ->
                                                Util.showAlert(this@EventEditActivity, "Error", error.toString(), false, { _, _ -> })
                                            }
                                    )
                                }
                                .setNeutralButton("Cancel", null)
                                .show()
                    }
                }
            })
            true
        } else if (item.itemId == R.id.deleteButton) {
            // The delete action runs only after the user confirms in the alert.
            Util.showAlert(this, "Delete Event", "Are you sure you wish to delete this event?", true, { _, _ -> DeleteFromMenuAction(this)() })
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun createForm(): Form {

        // Editing hides the trade-back and comp-time inputs, which are added only for new events.
        val editing = (eventObject.eventEntity.primaryKeyValue != null)

        val form = Form(this@EventEditActivity, layoutInflater)
        var section1 = form.createSection("")
        val recentlyUsedEventTypes = UserPreferences.getRecentlyUsedEventTypes(eventObject.eventEntity.calendar.get()!!)
        // Types are sorted by their position in the recently-used list, with unlisted types at
        // Int.MAX_VALUE, and ties are broken by EventTypeNameOrder. With recent ids [7, 3], type 7
        // comes first, then type 3, then all others by name. The !! throws if the entity has no
        // calendar.
        val eventTypes = eventObject.eventEntity.calendar.get()!!.getAllEventTypes(false, (eventObject.eventEntity.eventType.get() as EventTypeEntity?)?.id ?: 0L)
                .sortedWith(compareBy<EventTypeEntity>(
                        { eventType -> recentlyUsedEventTypes.indexOf(eventType.id ?: 0L).let { index -> if (index < 0) Int.MAX_VALUE else index } },
                        EventTypeNameOrder
                ))
                .map { Pair(it, it.name!!) }


        // Store the compTme event type entity for later use
        compTimeEventTypeEntity = eventTypes.firstOrNull { p -> p.first.name == "Comp Time" }?.first

        // Event Type
        val newEventTypeInput = SelectInput("Event Type", FORM_TAG_EVENT_TYPE).apply {
            initialValue = eventObject.eventEntity.eventType.get()
            options = eventTypes
            // Options are compared with EventTypeIdEquality rather than by object identity, so a
            // saved type loaded separately can still select its option.
            valueChecker = EventTypeIdEquality
            validator = Validation.required("Event type is required")
            // Changing the type puts its name in a title left empty or still showing the old
            // type's name, rebuilds the earned/used choices with the type's default picked, and
            // relabels the hours fields.
            onChange = ApplyEventTypeChange(form, this, this@EventEditActivity)
        }
        section1.addInput(newEventTypeInput)

        // Title
        val titleInput = TextInput("Title", FORM_TAG_TITLE)
        titleInput.initialValue = eventObject.title
        titleInput.validator = Validation.required("Title is required")
        section1.addInput(titleInput)

        // IsTimeLost
        val isTimeLostInput = SelectInput("+/-", FORM_TAG_IS_TIME_LOST)
        // The earned and used labels come only from the initial event type; with no type yet the
        // list starts empty, and the !! throws if either label is null.
        isTimeLostInput.options = if (newEventTypeInput.initialValue is EventTypeEntity) listOf(
                Pair(false, (newEventTypeInput.initialValue as EventTypeEntity).timeEarnedText!!),
                Pair(true, (newEventTypeInput.initialValue as EventTypeEntity).timeUsedText!!)
        ) else emptyList()
        isTimeLostInput.initialValue = eventObject.eventEntity.isTimeLost
        // The +/- choice is shown only for types that track statistics.
        isTimeLostInput.hiddenWhen = EventTypeLacksStatistics(newEventTypeInput)
        section1.addInput(isTimeLostInput)

        // Hides the trade section while the selected type lacks a target.
        val tradeSectionHiddenWhen = EventTypeLacksTarget(newEventTypeInput)

        val tradeSection = FormSection("", form).apply {
            hiddenWhen = tradeSectionHiddenWhen
        }
        form.addSection(tradeSection)

        // Contact
        val chooseContactInput = SelectInput("Choose Trade/Swap Partner", FORM_TAG_CHOOSE_CONTACT).apply {
            options = EntityQueryBuilder(ContactEntity::class)
                    .where(
                            or()
                                    .where("calendarId", eventObject.eventEntity.calendarId.toString())
                                    .whereNull("calendarId")
                    )
                    .orderBy("name")
                    .all()
                    .map { Pair(it, it.name!!) }
            // Contacts are likewise matched through ContactIdEquality.
            valueChecker = { value, option -> ContactIdEquality(value as ContactEntity?, option as ContactEntity?) }
            initialValue = eventObject.eventEntity.contact.get()
            hiddenWhen = NoContactOptions(this)
        }
        tradeSection.addInput(chooseContactInput)

        val contactInput = ButtonInput("Your Trade/Swap Partners", FORM_TAG_CONTACT).apply {
            // The partner requirement is checked on the button input, and only while the partner
            // list is visible. A visible list with nothing chosen fails, while a hidden list
            // always passes.
            validator = Validation.custom { _, result ->
                if (!chooseContactInput.isHidden() && chooseContactInput.value == null) result.addError("Trade/Swap partner is required") else result
            }
            // Returning from ContactListActivity triggers onResume, which reloads the partner
            // options.
            onClick = { view ->
                val contactsActivityIntent = Intent(this@EventEditActivity, ContactListActivity::class.java)
                startActivity(contactsActivityIntent)
            }
        }
        tradeSection.addInput(contactInput)

        // section1 is reused to add inputs to each new section in turn.
        section1 = form.createSection("")


        // All Day
        val isAllDayInput = SwitchInput("All Day", FORM_TAG_ALL_DAY)
        isAllDayInput.initialValue = eventObject.eventEntity.allDay
        // DateModesFollowAllDay is set as the change handler for the All Day switch.
        isAllDayInput.onChange = DateModesFollowAllDay(form, isAllDayInput)
        section1.addInput(isAllDayInput)

        // Start Date
        val defaultStartDate = if (eventObject.eventEntity.id != null && eventObject.startDate != null) eventObject.startDate else (intent.extras?.get("defaultStartDate") as? DateTime) ?: DateTime()
        val startDateInput = DateInput("Start Date", FORM_TAG_START_DATE)
        // The initial mode follows the saved all-day flag: dates only for all-day events, and date
        // plus time otherwise.
        startDateInput.mode = if (eventObject.eventEntity.allDay) DateInput.Mode.DATE else DateInput.Mode.DATETIME
        startDateInput.initialValue = defaultStartDate
        startDateInput.validator = Validation.required("Start date is required")
        // An end date that is missing, before the start, or equal to it (unless all day) moves to
        // one hour after the start, or one day after it for all-day events.
        startDateInput.onChange = MoveEndAfterStart(form, startDateInput, isAllDayInput)
        section1.addInput(startDateInput)

        // End Date
        val endDateInput = DateInput("End Date", FORM_TAG_END_DATE)
        endDateInput.mode = if (eventObject.eventEntity.allDay) DateInput.Mode.DATE else DateInput.Mode.DATETIME
        // New events start with no end date, so the required check fails until one is picked.
        endDateInput.initialValue = if (eventObject.eventEntity.id != null) eventObject.endDate else null
        // All-day events compare only calendar dates, so an end on the start's own day passes.
        // Timed events compare instants: with a start at 10:00 and an end at 09:00, the error is
        // added. An end equal to the start passes, and the check is skipped when either value is
        // missing.
        endDateInput.validator = Validation.compose(
                Validation.required("End date is required"),
                Validation.custom { value, result ->
                    val startDate = startDateInput.value as DateTime?
                    val endDate = value as DateTime?
                    val endsBeforeStart = if (startDate == null || endDate == null) false
                    else if (isAllDayInput.value == true) endDate.toLocalDate().isBefore(startDate.toLocalDate())
                    else endDate.isBefore(startDate)
                    if (endsBeforeStart) result.addError("End date must be after start date") else result
                }
        )
        section1.addInput(endDateInput)

        if (!editing) {
            // Trade back date
            val tradeBackSwitch = SwitchInput("Enter Trade Back Date", FORM_TAG_TRADE_BACK).apply {
                initialValue = false
                hiddenWhen = EventTypeLacksTarget(newEventTypeInput)
            }
            section1.addInput(tradeBackSwitch)

            // Trade back date
            val tradeBackDate = DateInput("Trade Back Date", FORM_TAG_TRADE_BACK_DATE).apply {
                mode = DateInput.Mode.DATETIME
                // The date shows only while the type has a target and the trade-back switch is on.
                hiddenWhen = { (newEventTypeInput.value as EventTypeEntity?)?.hasTarget != true || tradeBackSwitch.value != true }
                validator = Validation.compose(
                        Validation.required("Trade back date is required")
                )
            }
            section1.addInput(tradeBackDate)
        }

        val compTimeSection = FormSection("", form).apply {
            // The whole comp-time and hours section stays hidden until an event type is chosen.
            hiddenWhen = { newEventTypeInput.value == null }
        }
        form.addSection(compTimeSection)
        // This holder stays empty when editing or when no "Comp Time" type exists, and it is still
        // passed to the hours-visibility rules below.
        val splitCompTimeInput = Ref.ObjectRef<SwitchInput?>()

        if (!editing && this.compTimeEventTypeEntity != null) {
            splitCompTimeInput.element = SwitchInput("Comp Time accrual", FORM_TAG_SPLIT_COMP_TIME).apply {
                initialValue = false
                // The comp time switch shows only for the Overtime type.
                hiddenWhen = IsNotOvertimeType(newEventTypeInput)
            }
            compTimeSection.addInput(splitCompTimeInput.element!!)

            // Overtime hours
            compTimeSection.addInput(NumberInput("Overtime Hours", true, FORM_TAG_OVERTIME_HOURS).apply {
                hiddenWhen = OvertimeHoursHidden(splitCompTimeInput as Ref.ObjectRef<SwitchInput>)
                // Non-numeric or empty text reads as 0.0 and fails, just as zero or negative
                // values do.
                validator = Validation.compose(Validation.custom { value, result ->
                    if (NumberUtils.toDouble(value as String?) <= 0.0) result.addError("Overtime hours are required") else result
                })
            })

            // Comp Time hours
            compTimeSection.addInput(NumberInput("Comp Time Hours", true, FORM_TAG_COMP_TIME_HOURS).apply {
                hiddenWhen = CompTimeHoursHidden(splitCompTimeInput as Ref.ObjectRef<SwitchInput>)
                validator = Validation.compose(Validation.custom { value, result ->
                    if (NumberUtils.toDouble(value as String?) <= 0.0) result.addError("Comp time hours are required") else result
                })
            })
        }

        // Set hours switch
        val setHoursInput = SwitchInput("Set Hours", FORM_TAG_SET_HOURS).apply {
            // The switch starts on whenever the saved event has stored hours.
            initialValue = eventObject.eventEntity.hours != null
            hiddenWhen = SetHoursHidden(splitCompTimeInput)
        }
        compTimeSection.addInput(setHoursInput)

        // Hours
        val hoursInput = NumberInput("Hours", true, FORM_TAG_HOURS).apply {
            // This factor reverses the ×24 applied on save for types counted in days. Stored hours
            // of 48 give 48 × 0.04166666 = 1.99999968; that times 100 rounds to 200, and 200 / 100
            // shows "2.0".
            val multiplier = (eventObject.eventEntity.eventType.get() as EventTypeEntity?)?.let {
                if (it.statsUnit == EventTypeEntity.StatUnit.Days) 0.04166666 else 1.0
            } ?: 1.0

            val formattedHours = eventObject.eventEntity.hours?.let {
                // The displayed value is rounded to two decimal places and made non-negative.
                Math.abs(Math.round(it * multiplier * 100) / 100.0).toString()
            }

            initialValue = formattedHours
            // The unit in the message follows the type currently selected. Empty text reads as 0
            // and passes; only negative numbers fail.
            validator = Validation.custom { value, result ->
                val unit = if ((newEventTypeInput.value as EventTypeEntity?)?.statsUnit == EventTypeEntity.StatUnit.Days) "Days" else "Hours"
                if (value != null && NumberUtils.toDouble(value as String) < 0.0) result.addError("$unit must not be negative") else result
            }
            hiddenWhen = HoursHidden(splitCompTimeInput, setHoursInput)
        }
        compTimeSection.addInput(hoursInput)

        section1 = form.createSection("Repeat")

        // Repeat
        val recurrenceRuleInput = SelectInput("Repeat", FORM_TAG_REPEAT).apply {
            // The null rule is shown as "Never".
            options = recurrenceRules.map { Pair(it, it?.title ?: "Never") }
            // The saved rule is matched by title; a title not in recurrenceRules falls back to
            // index 0, "Never".
            initialValue = recurrenceRules.firstOrNull {it?.title == eventObject.eventEntity.recurrenceRule?.title} ?: recurrenceRules[0]
        }
        section1.addInput(recurrenceRuleInput)

        // Repeat custom days
        val recurrenceIntervalInput = NumberInput("Custom Days", false, FORM_TAG_REPEAT_CUSTOM_DAYS).apply {
            validator = Validation.required("Custom Days is required")
            initialValue = eventObject.eventEntity.customDays?.toString()
            // Shown only for the Custom Days rule
            hiddenWhen = CustomDaysHidden(recurrenceRuleInput)
        }
        section1.addInput(recurrenceIntervalInput)

        // Repeat Forever
        val foreverSwitchInput = SwitchInput("Repeat Forever", FORM_TAG_REPEAT_FOREVER).apply {
            initialValue = eventObject.eventEntity.doesRepeatForever
            hiddenWhen = RepeatForeverHidden(recurrenceRuleInput)
        }
        section1.addInput(foreverSwitchInput)

        // Repeat endDate
        val recurrenceEndInput = DateInput("Repeat End", FORM_TAG_REPEAT_END).apply {
            // Without a saved end date, the initial value is one month from now.
            val date = eventObject.eventEntity.recurrenceRule?.recurrenceEnd ?: DateTime().plusMonths(1)
            initialValue = date
            hiddenWhen = RepeatEndHidden(recurrenceRuleInput, foreverSwitchInput)
            validator = Validation.custom { value, result -> EndDateValidator(startDateInput)(value as DateTime?, result) }
        }
        section1.addInput(recurrenceEndInput)

        section1 = form.createSection("Alert")

        // Alert 1
        val alertInput1 = SelectInput("Alert", FORM_TAG_ALERT1).apply {
            // Both alert inputs offer the same choices from EventEntity.alertOptions.
            options = EventEntity.alertOptions.map { Pair(it.value, it.title) }
            initialValue = eventObject.eventEntity.alert
            onChange = ResetAlertOnClear(form)
        }
        section1.addInput(alertInput1)

        // Alert 2
        val alertInput2 = SelectInput("Alert", FORM_TAG_ALERT2).apply {
            options = EventEntity.alertOptions.map { Pair(it.value, it.title) }
            initialValue = eventObject.eventEntity.alert2
            // The second alert stays hidden until the first alert has a value.
            hiddenWhen = AlertIsEmpty(alertInput1)
        }
        section1.addInput(alertInput2)

        // Notes
        val notesInput = TextAreaInput("Notes", FORM_TAG_NOTES).apply {
            initialValue = eventObject.eventEntity.notes
        }
        section1.addInput(notesInput)

        return form
    }

    /**
     * Without a selected type, the labels use hours. Inputs that are missing from the form are
     * skipped.
     */
    internal fun updateStatsUnit() {
        val eventType = form.findInputByTag(FORM_TAG_EVENT_TYPE)?.value as EventTypeEntity?
        val statsUnit = eventType?.statsUnit ?: EventTypeEntity.StatUnit.Hours
        val setHoursInput = form.findInputByTag(FORM_TAG_SET_HOURS)
        val hoursInput = form.findInputByTag(FORM_TAG_HOURS)

        if (statsUnit == EventTypeEntity.StatUnit.Days) {
            if (setHoursInput != null) setHoursInput.label = "Set Days"
            if (hoursInput != null) hoursInput.label = "Days"
        } else {
            if (setHoursInput != null) setHoursInput.label = "Set Hours"
            if (hoursInput != null) hoursInput.label = "Hours"
        }
    }

    companion object {

        /**
         * Result codes this activity sets for its caller; deletion sets ACTIVITY_RESULT_DELETED.
         */
        const val ACTIVITY_RESULT_SAVED = 1001
        const val ACTIVITY_RESULT_DELETED = 1002

        /**
         * The one delete path: the menu and the Delete* actions run it. A repeating event is asked
         * about first: this occurrence only, or it and all later ones.
         */
        fun deleteEvent(activity: EventEditActivity) = with(activity) {
            // Closes the screen after the event has been removed
            fun onDelete() {
                // The result code is set, EventsUpdated is posted for the event's calendar, and
                // then the screen closes, all after a successful removal.
                setResult(ACTIVITY_RESULT_DELETED)
                EventBusService.sharedInstance.eventBus.post(EventsUpdated(SchedulerCalendarObject(eventObject.eventEntity.calendar.get()!!)))
                finish()
            }

            // As with saving, this check is made on the saved event.
            if (!eventObject.hasRecurrenceRules()) {
                // This is not a recurring entity so the user is simply deleting it, not asked how to handle recurrence
                CalendarService.sharedInstance.removeEvent(eventObject, CalendarService.CalendarSpan.ThisEvent, { onDelete() }, { error ->
                    Util.showAlert(this, "Error", error.toString(), false, { _, _ -> })
                })
            } else {
                // Dialog item 0 removes only this occurrence with ThisEvent, and item 1 removes it
                // and later ones with FutureEvents. Cancel does nothing.
                AlertDialog.Builder(activity)
                        .setTitle("This is a repeating event")
                        .setItems(arrayOf<CharSequence>("Delete This Event Only", "Delete All Future Events")) { _, i ->
                            when (i) {
                                // Each removal path reports failure in an alert and leaves the
                                // screen open.
                                0 -> CalendarService.sharedInstance.removeEvent(eventObject, CalendarService.CalendarSpan.ThisEvent, { onDelete() }, { error ->
                                    Util.showAlert(activity, "Error", error.toString(), false, { _, _ -> })
                                })
                                1 -> CalendarService.sharedInstance.removeEvent(eventObject, CalendarService.CalendarSpan.FutureEvents, { onDelete() }, { error ->
                                    Util.showAlert(activity, "Error", error.toString(), false, { _, _ -> })
                                })
                            }
                        }
                        .setNeutralButton("Cancel", null)
                        .show()
            }
        }

        /**
         * These keys are what findInputByTag uses to find inputs, and each value is distinct.
         * Their numeric order does not match the order in which createForm adds the inputs.
         */
        const val FORM_TAG_EVENT_TYPE = 20
        const val FORM_TAG_TITLE = 40
        const val FORM_TAG_ALL_DAY = 120
        const val FORM_TAG_START_DATE = 140
        const val FORM_TAG_END_DATE = 160
        const val FORM_TAG_SET_HOURS = 180
        const val FORM_TAG_HOURS = 200
        const val FORM_TAG_REPEAT_CUSTOM_DAYS = 240
        const val FORM_TAG_REPEAT = 220
        const val FORM_TAG_REPEAT_FOREVER = 260
        const val FORM_TAG_REPEAT_END = 280
        const val FORM_TAG_ALERT1 = 300
        const val FORM_TAG_ALERT2 = 320
        const val FORM_TAG_NOTES = 340

        const val FORM_TAG_CHOOSE_CONTACT = 100
        const val FORM_TAG_CONTACT = 80
        const val FORM_TAG_IS_TIME_LOST = 60

        const val FORM_TAG_TRADE_BACK = 360
        const val FORM_TAG_TRADE_BACK_DATE = 380

        const val FORM_TAG_SPLIT_COMP_TIME = 400
        const val FORM_TAG_OVERTIME_HOURS = 420
        const val FORM_TAG_COMP_TIME_HOURS = 440
    }
}
