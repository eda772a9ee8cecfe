/*
 * Edits one scheduler calendar: it loads the saved calendar's entity graph (shift types, then
 * ordered shift schedules, their work days and their shifts) into a tree of in-memory proxies, or
 * builds a new calendar seeded with default shift types. Two fragments sit in separate containers,
 * and the editingShiftSchedule flag records which one is showing so that menu preparation, save,
 * delete and back can be sent to it. Shift schedule proxies reach the schedule fragment as
 * ObjectStore keys in its arguments, and edits stay in memory until the main fragment saves. The
 * save writes the whole tree in one database transaction, adds default event types and an optional
 * recurring Kelly or Debit day for new calendars, posts bus events, and finishes.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.ObjectStore
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.ShiftColorCache
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.DepartmentShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.databinding.ActivityEditCalendarBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.events.SchedulerCalendarCreated
import com.ixvaza.firehousescheduler.fragments.CalendarEditMainFragment
import com.ixvaza.firehousescheduler.fragments.CalendarEditShiftScheduleFragment
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import org.joda.time.DateTime

/**
 * Hosts the main calendar fragment and the shift schedule fragment, and receives their callbacks
 * through CalendarEditInteractionInterface.
 */
class CalendarEditActivity : BaseActivity(), CalendarEditInteractionInterface {

    private lateinit var binding: ActivityEditCalendarBinding

    /**
     * True while the shift schedule container is showing; every routing branch below checks it to
     * pick a fragment. It starts false again whenever the activity is recreated.
     */
    private var editingShiftSchedule: Boolean = false
    /**
     * The default entity has a null id, and that null id is how the rest of the class recognises a
     * new, unsaved calendar.
     */
    var calendarProxy = CalendarProxy(CalendarEntity())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditCalendarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Any extras bundle counts as editing: getLong returns 0 when "id" is absent, and the !!
        // throws if no calendar has that id.
        intent.extras?.let {
            val cal = Repository(CalendarEntity::class).find(it.getLong("id"))!!
            calendarProxy = CalendarProxy(cal)

            // The proxy tree copies the entity relations in their ordered form, so list positions
            // match the stored display order.
            for(shiftType in cal.shiftTypes.select().all()) {
                calendarProxy.shiftTypes.add(ShiftTypeProxy(shiftType))
            }
            for(shiftSchedule in cal.orderedShiftSchedules.select().all()) {
                val shiftScheduleProxy = ShiftScheduleProxy(shiftSchedule)
                calendarProxy.shiftSchedules.add(shiftScheduleProxy)
                for(workDay in shiftSchedule.orderedWorkDays.select().all()) {
                    val workDayProxy = WorkDayProxy(workDay)
                    shiftScheduleProxy.workDays.add(workDayProxy)
                    for(shift in workDay.orderedShifts.select().all()) {
                        workDayProxy.shifts.add(ShiftProxy(shift))
                    }
                }
            }
        } ?: run {
            // This is a new calendar
            for (shiftType in CalendarService.getDefaultShiftTypes(CalendarService.ShiftTypeColorIndex.Letter)) {
                // New shift types are only attached to the unsaved calendar entity here; none of
                // them is written until onSaveClicked.
                shiftType.calendar.attach(calendarProxy.calendarEntity)
                calendarProxy.shiftTypes.add(ShiftTypeProxy(shiftType))
            }
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the retained instance instead of adding a second one.
        if (savedInstanceState == null) {
            val calendarFragment = CalendarEditMainFragment()
            calendarFragment.retainInstance = true
            supportFragmentManager.beginTransaction().add(R.id.editCalendarContainer, calendarFragment).commit()
        }
        // The schedule container starts hidden even after recreation, which agrees with
        // editingShiftSchedule resetting to false.
        binding.editShiftScheduleContainer.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_calendar_edit, menu)

        // Only a calendar that already has a database id can be deleted.
        menu.findItem(R.id.deleteButton).isVisible = calendarProxy.calendarEntity.id != null

        // Opens the help URL in whatever app handles ACTION_VIEW, and returns true so the click
        // counts as handled.
        menu.findItem(R.id.infoButton).setOnMenuItemClickListener {
            this@CalendarEditActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(this@CalendarEditActivity.resources.getString(R.string.helpUrl))
                )
            )

            return@setOnMenuItemClickListener true
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let { menuBuilder ->
            if(editingShiftSchedule) {
                // Each fragment adjusts the shared menu itself; firstOrNull makes this a no-op
                // when that fragment is not attached.
                supportFragmentManager.fragments.filterIsInstance<CalendarEditShiftScheduleFragment>().firstOrNull()?.prepareOptionsMenu(menuBuilder)
            } else {
                supportFragmentManager.fragments.filterIsInstance<CalendarEditMainFragment>().firstOrNull()?.prepareOptionsMenu(menuBuilder)
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBack() {
        // Discarding always asks first; when a shift schedule is open, only that editor is closed
        // and the main calendar editor stays.
        Util.showConfirmation(
            this,
            "Confirm",
            "You are about to leave without saving. Are you sure you want to discard any changes you have made to your shift schedule?",
            { dialog, which ->
                dialog.dismiss()
                if (editingShiftSchedule) {
                    binding.editCalendarContainer.visibility = View.VISIBLE
                    binding.editShiftScheduleContainer.visibility = View.GONE

                    editingShiftSchedule = false

                    // The menu is rebuilt so that the main fragment's prepareOptionsMenu runs
                    // again.
                    invalidateOptionsMenu()
                    activateFragment()
                } else {
                    super.onBack()
                }
            },
            { dialog, which -> dialog.dismiss() },
            "Yes, discard changes"
        )
    }

    /**
     * Lets whichever fragment is now visible refresh itself after a container switch.
     */
    private fun activateFragment() {
        if (editingShiftSchedule) {
            supportFragmentManager.fragments.filterIsInstance<CalendarEditShiftScheduleFragment>().firstOrNull()?.activate()
        } else {
            supportFragmentManager.fragments.filterIsInstance<CalendarEditMainFragment>().firstOrNull()?.activate()
        }
    }

    /**
     * Save and delete go to the fragment that is showing. That fragment presumably answers through
     * onSaveClicked or onDeleteClicked, and those decide what gets persisted.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.saveButton) {
            if (editingShiftSchedule) {
                supportFragmentManager.fragments.filterIsInstance<CalendarEditShiftScheduleFragment>().firstOrNull()
                    ?.save()
            } else {
                supportFragmentManager.fragments.filterIsInstance<CalendarEditMainFragment>().firstOrNull()?.save()
            }
            return true
        } else if (item.itemId == R.id.deleteButton) {
            if (editingShiftSchedule) {
                supportFragmentManager.fragments.filterIsInstance<CalendarEditShiftScheduleFragment>().firstOrNull()
                    ?.delete()
            } else {
                supportFragmentManager.fragments.filterIsInstance<CalendarEditMainFragment>().firstOrNull()?.delete()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun requiresActiveSubscription(): Boolean {
        return true
    }

    /**
     * Starts an empty custom schedule attached to the calendar. A Bundle cannot carry the proxy
     * object, so ObjectStore stores it and only the returned key string goes in the arguments.
     * numShifts is set on the fragment field, not in the arguments.
     */
    override fun onSelectedShiftScheduleCustom(numberOfShifts: Int) {
        val calendarEditShiftScheduleFragment =
            CalendarEditShiftScheduleFragment()
        calendarEditShiftScheduleFragment.retainInstance = true
        val bundle = Bundle()
        val shiftSchedule = ShiftScheduleEntity()
        shiftSchedule.calendar.attach(calendarProxy.calendarEntity)
        bundle.putString(
            "shiftScheduleProxy",
            ObjectStore.sharedInstance.put(ShiftScheduleProxy(shiftSchedule))
        )
        calendarEditShiftScheduleFragment.arguments = bundle
        calendarEditShiftScheduleFragment.numShifts = numberOfShifts

        supportFragmentManager.beginTransaction()
            .replace(R.id.editShiftScheduleContainer, calendarEditShiftScheduleFragment).commit()
        editingShiftSchedule = true
        binding.editShiftScheduleContainer.visibility = View.VISIBLE
        binding.editCalendarContainer.visibility = View.GONE

        activateFragment()
    }

    /**
     * Builds a schedule from a template. The pattern lists days separated by commas, and each
     * character is a shift type's normalized name: "AB,-,C" becomes day 0 with shifts A and B, day
     * 1 with one shift, and day 2 with C.
     */
    override fun onSelectedShiftScheduleTemplate(
        pattern: String,
        shiftTypeJson: String?,
        startDate: DateTime
    ) {
        val shiftSchedule = ShiftScheduleProxy(ShiftScheduleEntity())
        shiftSchedule.shiftScheduleEntity.calendar.attach(calendarProxy.calendarEntity)
        shiftSchedule.shiftScheduleEntity.startDate = startDate

        // toMap keeps the last proxy when two shift types share a normalized name.
        val shiftTypeLookup = calendarProxy.shiftTypes.map { it.shiftTypeEntity.normalizedName to it }.toMap()
        shiftTypeJson?.let {
            // The JSON is an object keyed by normalized shift type name. The "off" key is skipped,
            // and keys with no matching shift type are ignored.
            val shiftTypeData = SafeJsonObject(JsonParser.parseString(shiftTypeJson).asJsonObject)

            shiftTypeData.allKeys().forEach { shiftTypeKey ->
                if(shiftTypeKey != "off") {
                    shiftTypeLookup[shiftTypeKey]?.let { shiftTypeProxy ->
                        shiftTypeProxy.shiftTypeEntity.hexColor = shiftTypeData.string("$shiftTypeKey.color")
                        shiftTypeProxy.shiftTypeEntity.name = shiftTypeData.string("$shiftTypeKey.name")
                    }
                }
            }
        }

        for(day in pattern.split(",").withIndex()) {
            val workDay = WorkDayProxy(WorkDayEntity())
            // A work day's displayOrder is its position in the pattern, counting from 0.
            workDay.workDayEntity.displayOrder = day.index
            workDay.workDayEntity.shiftSchedule.attach(shiftSchedule.shiftScheduleEntity)
            shiftSchedule.workDays.add(workDay)
            day.value.toCharArray().forEachIndexed { shiftCharIdx, shiftChar ->
                val shift = ShiftProxy(ShiftEntity())
                shift.shiftEntity.workDay.attach(workDay.workDayEntity)
                // Shift order inside a day follows the character position, so "AB" gives A order 0
                // and B order 1.
                shift.shiftEntity.displayOrder = shiftCharIdx

                // A character with no matching shift type, such as "-", leaves the shift with no
                // type; onSaveClicked encodes it back as "-".
                shiftTypeLookup[shiftChar.toString()]?.let { shiftTypeProxy ->
                    shift.shiftEntity.shiftType.attach(shiftTypeProxy.shiftTypeEntity)
                }
                workDay.shifts.add(shift)
            }
        }

        val calendarEditShiftScheduleFragment =
            CalendarEditShiftScheduleFragment()
        calendarEditShiftScheduleFragment.retainInstance = true
        val bundle = Bundle()
        bundle.putString("shiftScheduleProxy", ObjectStore.sharedInstance.put(shiftSchedule))
        calendarEditShiftScheduleFragment.arguments = bundle

        supportFragmentManager.beginTransaction()
            .replace(R.id.editShiftScheduleContainer, calendarEditShiftScheduleFragment).commit()
        editingShiftSchedule = true
        binding.editShiftScheduleContainer.visibility = View.VISIBLE
        binding.editCalendarContainer.visibility = View.GONE

        activateFragment()
    }

    /**
     * The same proxy instance is handed over, so the fragment's edits change the calendar's tree
     * in place; "isEdit" marks it as an existing schedule.
     */
    override fun onShiftScheduleClicked(shiftScheduleProxy: ShiftScheduleProxy) {
        val calendarEditShiftScheduleFragment =
            CalendarEditShiftScheduleFragment()
        calendarEditShiftScheduleFragment.retainInstance = true
        val bundle = Bundle()

        bundle.putString("shiftScheduleProxy", ObjectStore.sharedInstance.put(shiftScheduleProxy))
        bundle.putBoolean("isEdit", true)
        calendarEditShiftScheduleFragment.arguments = bundle
        supportFragmentManager.beginTransaction()
            .replace(R.id.editShiftScheduleContainer, calendarEditShiftScheduleFragment).commit()
        editingShiftSchedule = true
        binding.editShiftScheduleContainer.visibility = View.VISIBLE
        binding.editCalendarContainer.visibility = View.GONE

        activateFragment()
    }

    override fun onSaveClicked(fragment: CalendarEditFragmentInterface) {
        if (fragment is CalendarEditMainFragment) {
            // Parse data and create or modify appropriate items.
            val isEdit = calendarProxy.calendarEntity.id != null
            db().transaction({
                if(isEdit) {
                    // Deletions happen first and only for calendars already in the database. A new
                    // calendar's flagged schedules and days were never stored and are skipped by
                    // the save filters below.
                    for(shiftSchedule in calendarProxy.shiftSchedules) {
                        if(shiftSchedule.isDeleted) {
                            if(shiftSchedule.shiftScheduleEntity.id != null) { // If it's null we never saved it to the db so no point
                                shiftSchedule.shiftScheduleEntity.delete()
                            }
                            continue // Don't need to check anything inside as if the parent is deleted the children don't exist anymore.
                        }
                        for(workDay in shiftSchedule.workDays) {
                            // Only whole work days can be flagged; ShiftProxy has no deleted flag.
                            if(workDay.isDeleted && workDay.workDayEntity.id != null) {
                                workDay.workDayEntity.delete()
                            }
                        }
                    }
                }


                // Parents are saved before their children, so every child is saved after the
                // entity it is attached to.
                calendarProxy.calendarEntity.save()

                for(shiftType in calendarProxy.shiftTypes) {
                    shiftType.shiftTypeEntity.save()
                }

                // The filter skips flagged schedules and flagged work days; shifts belonging to a
                // skipped day are not saved either.
                for(shiftSchedule in calendarProxy.shiftSchedules.filter { !it.isDeleted }) {
                    shiftSchedule.shiftScheduleEntity.save()
                    for(workDay in shiftSchedule.workDays.filter { !it.isDeleted}) {
                        workDay.workDayEntity.save()
                        for(shift in workDay.shifts) {
                            shift.shiftEntity.save()
                        }
                    }
                }

                // Default event types are created only for new calendars; edits never add them
                // again.
                if(!isEdit) {
                    for(eventType in CalendarService.getDefaultEventTypes()) {
                        eventType.calendar.attach(calendarProxy.calendarEntity)
                        eventType.save()
                    }

                    if(calendarProxy.configureKellyDays) {
                        // The label picks the event type: "Debit day" finds "Debit", and any other
                        // label finds "Kelly". If no such type exists, no event is created.
                        val eventType = calendarProxy.calendarEntity.eventTypes.select().where("name", if(calendarProxy.kellyDayLabel == "Debit day") "Debit" else "Kelly").first()

                        eventType?.let {
                            val eventEntity = EventEntity()
                            // kellyDayFirstDate must be set whenever configureKellyDays is true;
                            // the event runs from the start of that day to its end.
                            eventEntity.startDate = calendarProxy.kellyDayFirstDate!!.withTimeAtStartOfDay()
                            eventEntity.endDate = DateUtils.endOfDay(calendarProxy.kellyDayFirstDate!!)
                            eventEntity.allDay = true
                            eventEntity.title = it.name
                            eventEntity.eventType.attach(it)
                            // An event counts as time lost exactly when its type does not count
                            // time as earned by default.
                            eventEntity.isTimeLost = !eventType.isTimeEarnedDefault

                            eventEntity.calendar.attach(calendarProxy.calendarEntity)
                            // Repeats daily every kellyDayInterval days; with an interval of 9 and
                            // a first date of the 1st, the next ones fall on the 10th and the
                            // 19th.
                            eventEntity.recurrenceObject = SchedulerEventRecurrenceRule(
                                SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily,
                                calendarProxy.kellyDayInterval,
                                null
                            ).toJson()

                            eventEntity.save()
                        }
                    }
                }
                // Cleared inside the transaction because shift type colors may have changed.
                ShiftColorCache.clear()
            }, {
                    // Runs after a successful transaction. Limiting the query to 2 rows is enough
                    // to tell whether this is the only calendar; if it is, it becomes the selected
                    // one.
                    if(EntityQueryBuilder(CalendarEntity::class).setMaxResults(2).all().size == 1) {
                        UserPreferences.selectedSchedulerCalendarId = calendarProxy.calendarEntity.id!!
                    }
                    // Every save posts CalendarUpdated, but SchedulerCalendarCreated is posted
                    // only when the calendar was new.
                    EventBusService
                        .sharedInstance
                        .eventBus
                        .post(CalendarUpdated(SchedulerCalendarObject(calendarProxy.calendarEntity)))
                if (!isEdit) {
                    EventBusService
                        .sharedInstance
                        .eventBus
                        .post(SchedulerCalendarCreated(SchedulerCalendarObject(calendarProxy.calendarEntity)))
                }
                this.finish()
            }, { _ ->
                    Util.showAlert(
                        this,
                        "Error",
                        "There was an error saving the calendar"
                    )
            })
        } else if (fragment is CalendarEditShiftScheduleFragment) {
            // Closing the schedule editor saves nothing to the database; the proxy tree already
            // holds the edits.
            binding.editCalendarContainer.visibility = View.VISIBLE
            binding.editShiftScheduleContainer.visibility = View.GONE

            editingShiftSchedule = false

            activateFragment()

            // This is the reverse of the template format: work days that are not flagged are
            // joined by commas, and each shift becomes its type's normalized name or "-". Days
            // [A,B], [no type] and [C] give "AB,-,C".
            val shiftPattern = fragment.shiftScheduleProxy.workDays.filter { !it.isDeleted }.joinToString(",") { day ->
                day.shifts.joinToString("") { shift ->
                    shift.shiftEntity.shiftType.get()?.normalizedName ?: "-"
                }
            }
            // Each shift type becomes a name and color map, and an "off" entry with the calendar's
            // off-shift color is added; Gson turns the list into a JSON array.
            val shiftTypeData = calendarProxy.shiftTypes.map {
                hashMapOf("name" to it.shiftTypeEntity.normalizedName, "color" to it.shiftTypeEntity.hexColor)
            }.toMutableList()

            shiftTypeData.add(hashMapOf("name" to "off", "color" to calendarProxy.calendarEntity.offShiftHexColor))

            // An exact match on the pattern string counts as an existing department template.
            val shiftScheduleTemplate = EntityQueryBuilder(DepartmentShiftScheduleEntity::class).where(
                "shiftPattern",
                shiftPattern
            ).first()

            // Submission is offered only when no template matches and CloudConnect is enabled;
            // declining does nothing more.
            if (shiftScheduleTemplate == null && CloudConnectService.INSTANCE.isCloudConnectEnabled) {
                Util.showConfirmation(
                    this,
                    "Save Shift Schedule",
                    "It looks like you've created a new custom shift schedule. We would love for you to submit your schedule and add the name of your department to the list. This will add your department's shift schedule into Spark's database allowing your fellow co-workers and family members to select the department from a pre-populated list, saving time and making calendar set up easy with the help of you! Thank you - we really appreciate it!",
                    { dialog, which ->
                        val startDate = fragment.shiftScheduleProxy.shiftScheduleEntity.startDate!!
                        val series = Gson().toJson(shiftTypeData)

                        promptToSaveShiftScheduleTemplate(shiftPattern, startDate, series)
                    }
                )
            }
        }
    }

    /**
     * Opens the submission screen, sending the pattern, the start date formatted as RFC 3339, and
     * the shift type JSON as extras.
     */
    private fun promptToSaveShiftScheduleTemplate(
        pattern: String,
        startDate: DateTime,
        shiftTypeJson: String
    ) {
        val activity = Intent(this, SubmitShiftScheduleActivity::class.java)
        activity.putExtra("shiftPattern", pattern)
        activity.putExtra("startDate", DateUtils.toRFC3339String(startDate))
        activity.putExtra("shiftTypeData", shiftTypeJson)
        startActivity(activity)
    }

    /**
     * From the main fragment, a saved calendar is deleted and CalendarUpdated(null) is posted; an
     * unsaved one deletes nothing. In both cases the activity finishes on success.
     */
    override fun onDeleteClicked(fragment: CalendarEditFragmentInterface) {
        if (fragment is CalendarEditMainFragment) {
            db().transaction({
                if(calendarProxy.calendarEntity.id != null) {
                    calendarProxy.calendarEntity.delete()
                    EventBusService.sharedInstance.eventBus.post(CalendarUpdated(null))
                }
            }, {
                this.finish()
            }, { _ ->
                Util.showAlert(
                    this,
                    "Error",
                    "There was an error deleting this calendar"
                )
            })
        } else if (fragment is CalendarEditShiftScheduleFragment) {
            // From the schedule fragment, this only swaps back to the main editor.
            binding.editCalendarContainer.visibility = View.VISIBLE
            binding.editShiftScheduleContainer.visibility = View.GONE

            editingShiftSchedule = false

            activateFragment()
        }
    }

    /**
     * Holds in-memory proxies of the calendar data, which may not be saved to the db yet.
     */
    class CalendarProxy(val calendarEntity: CalendarEntity) {
        /**
         * Holds the calendar's shift types; save writes every one of them.
         */
        val shiftTypes = ArrayList<ShiftTypeProxy>()
        /**
         * Holds shift schedules in display order; removed ones stay in the list with isDeleted
         * set.
         */
        val shiftSchedules = ArrayList<ShiftScheduleProxy>()
        /**
         * The Kelly day settings are read only when a new calendar is saved; kellyDayFirstDate
         * must be set if configureKellyDays is true.
         */
        var kellyDayInterval: Int? = null
        var kellyDayFirstDate: DateTime? = null

        /**
         * Only the exact value "Debit day" changes the event type lookup; any other value, null
         * included, means "Kelly".
         */
        var kellyDayLabel: String? = null
        var configureKellyDays: Boolean = false
    }

    /**
     * Has no deleted flag, so every shift type in calendarProxy is saved.
     */
    class ShiftTypeProxy(val shiftTypeEntity: ShiftTypeEntity)
    class ShiftScheduleProxy(val shiftScheduleEntity: ShiftScheduleEntity) {
        val workDays = ArrayList<WorkDayProxy>()
        /**
         * Flagged rather than removed, so that save can delete the schedule's stored row when it
         * has an id.
         */
        var isDeleted = false
    }
    class WorkDayProxy(val workDayEntity: WorkDayEntity) {
        val shifts = ArrayList<ShiftProxy>()
        /**
         * A flagged work day is deleted only if it has an id; otherwise it is just left unsaved.
         */
        var isDeleted = false
    }

    /**
     * Wraps a shift; shifts are saved with their work day, and there is no per-shift deletion.
     */
    class ShiftProxy(val shiftEntity: ShiftEntity) {}
}
