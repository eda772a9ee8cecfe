/*
 * Moves data from a legacy database and per-schedule SharedPreferences into the app's entity
 * store, after showing the user what will be imported. onCreate lists each legacy schedule with
 * the calendar name it will receive. The import button starts a background task that runs
 * importLegacyData inside db().transaction and then shows a success or error alert. For each
 * legacy schedule, importLegacyData builds a calendar with its event types, shift types, shift
 * schedule, work days and shifts, then copies statistics settings, events, certifications,
 * continuing education and exposures. Config flags record whether the user imported or skipped,
 * and a repeat visit after an import asks the user to confirm again.
 */
package com.ixvaza.firehousescheduler.activities

import MelriNix.data.Database
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.DalvoNo.MelriNix.data.entities.Event
import com.DalvoNo.MelriNix.data.entities.EventType
import com.DalvoNo.MelriNix.data.entities.Schedule
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ConfigEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity.AccrualPeriod
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.data.repositories.ConfigRepository
import com.ixvaza.firehousescheduler.databinding.ActivityMigrateLegacyDataBinding
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.EventRecurrenceDayOfWeek
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import java.text.SimpleDateFormat
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Weeks
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Screen that previews and performs the legacy import; it finishes itself when there is no legacy
 * database, or when the user skips or declines a repeat import.
 */
class MigrateLegacyDataActivity: BaseActivity() {

    // Data binding support
    private lateinit var binding: ActivityMigrateLegacyDataBinding

    // Data
    private val legacyDatabase: Database by lazy { Database.open(this) }
    /**
     * Holds the imported and skipped flags; it is written from the skip handler and from the
     * import task's callbacks, and read once in onCreate.
     */
    val configRepository = ConfigRepository()

    /**
     * Called when the activity is starting
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set our content view
        binding = ActivityMigrateLegacyDataBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle("Import Previous Data")

        // Without a legacy database there is nothing to show, so the screen closes. Otherwise the
        // status list is filled, which is the first use of the lazily opened legacyDatabase.
        if (!Database.hasLegacyDatabase(this)) {
            finish()
        } else {
            refreshStatus()
        }

        // Listen for taps
        binding.importButton.setOnClickListener { startImport() }
        binding.skipButton.setOnClickListener {
            // Skipping stores HAS_SKIPPED_LEGACY_IMPORT even though nothing is imported; a failed
            // write is only printed, and the reminder alert still appears. The second, empty
            // lambda leaves the user on this screen.
            Util.showConfirmation(this, "Confirm", "If you skip importing data, your old calendars will not be visible in this new version of the application. Are you sure you want to skip importing your old data?", { _, _ ->
                try {
                    configRepository.putBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_SKIPPED_LEGACY_IMPORT, true)

                } catch (e: Exception) {
                    e.printStackTrace(System.err)
                }
                // finish() sits in the last callback passed to showAlert, so the screen closes
                // only through that path.
                Util.showAlert(this@MigrateLegacyDataActivity, "Reminder", "You can always choose to import your old data later using the Import Old Data option in the Settings menu", false, { _, _ ->
                }, {
                    finish()
                })
            }, { _, _ ->
            })
        }

        // Prompt if we've already successfully migrated
        if (configRepository.getBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_IMPORTED_LEGACY_DATA, false)) {
            // When the imported flag is already true, the user must confirm again. The first
            // callback keeps the screen open and the second finishes it. A second import creates
            // another calendar with a suffixed name from getValidNameForImportedCalendar, rather
            // than merging into the existing one.
            Util.showConfirmation(this, "Notice", "You have already imported your old calendar data. Importing it again will create a duplicate calendar. Are you sure you want to proceed?", { _, _ -> /* Continue */ }, { _, _ ->
                finish()
            })
        }
    }

    override fun hidesBackButton(): Boolean {
            // Missing extras or a missing "hideBackButton" key both yield false, through the
            // null-safe call and Bundle.getBoolean's default.
            return intent.extras?.getBoolean("hideBackButton") ?: false
        }

    /**
     * Runs the import off the main thread while a non-cancelable, indeterminate progress dialog
     * blocks interaction. Results are reported through alerts posted back with runOnUiThread.
     */
    private fun startImport() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Importing Old App Data")
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true
        progressDialog.show()

        // The anonymous AsyncTask holds a reference to this activity, hence the lint suppression.
        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                // importLegacyData runs as the first block of db().transaction. The second block
                // holds the success handling, and the third receives a throwable and holds the
                // failure handling.
                db().transaction({
                    importLegacyData()
                }, {
                    progressDialog.dismiss()

                    // Select the first calendar if none is currently selected.
                    // This is done before the imported flag is saved to the config database.
                    var activeCalendar = CalendarService.sharedInstance.activeSchedulerCalendar
                    // If no calendar is active, the first scheduler calendar is selected so the
                    // app has one to show; the !! on its id throws if that calendar has no id.
                    if (activeCalendar == null) {
                        val schedulerCalendars = CalendarService.sharedInstance.getSchedulerCalendars()
                        if (schedulerCalendars.any()) {
                            UserPreferences.selectedSchedulerCalendarId = schedulerCalendars.first().calendarEntity.id!!
                        }
                    }

                    try {
                        // This flag is what makes onCreate show the duplicate-import prompt on a
                        // later visit.
                        configRepository.putBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_IMPORTED_LEGACY_DATA, true)

                    } catch (e: Exception) {
                        e.printStackTrace(System.err)
                    }

                    // The alerts touch views, so they are posted to the UI thread from inside the
                    // background task.
                    runOnUiThread {
                        Util.showAlert(this@MigrateLegacyDataActivity, "Success", "Your old data has been successfully imported. If you find any errors with the imported data, please submit a technical support request from the Settings menu.", false, { _, _ ->
                        }, {
                            finish()
                        })
                    }
                }, { throwable ->
                    progressDialog.dismiss()
                    try {
                        // On failure the skipped flag is set and the imported flag is left
                        // unchanged. This alert passes no finish callback, so the screen stays
                        // open and the user can retry.
                        configRepository.putBooleanForKey(ConfigEntity.CONFIG_KEY_HAS_SKIPPED_LEGACY_IMPORT, true)

                    } catch (e: Exception) {
                        e.printStackTrace(System.err)
                    }
                    runOnUiThread {
                        Util.showAlert(this@MigrateLegacyDataActivity, "Error", "There was an error importing calendar data from a previous version of the application. Please submit a technical support request from the Settings menu.")
                    }
                })
                return null
            }
        }
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Copies every legacy schedule into a new calendar. Legacy rows come from the legacy database,
     * and settings come from a SharedPreferences file named after the schedule id; a schedule with
     * id 5 reads "MelriNixPreferences5". Any !! on a missing legacy field throws out of this
     * method. Malformed stats, certification, education and exposure values are instead caught
     * locally and logged or replaced with defaults.
     */
    @SuppressLint("ApplySharedPref")
    fun importLegacyData() {
        val database = legacyDatabase
        val db = database.readableDatabase
        for (schedule in Schedule.getAllSchedules(db)) {
            val preferences = getSharedPreferences("MelriNixPreferences${schedule.id}", Context.MODE_PRIVATE)

            // Calendar
            val calendar = CalendarEntity()
            // The title gets a numeric suffix when a calendar with the same title, compared
            // case-insensitively, already exists. The calendar is saved before anything attaches
            // to it or queries by calendar.id.
            calendar.title = getValidNameForImportedCalendar(schedule.name!!)
            calendar.lastUpdatedDate = DateTime()
            calendar.save()

            Timber.i("Created calendar: ${calendar.title}")

            // Create event types
            for (eventType in CalendarService.getDefaultEventTypes()) {
                // Default event types are created first, because both the counter import and the
                // event import look up event types by name in this calendar.
                eventType.calendar.attach(calendar)
                eventType.save()
            }

            // Create shift types
            val shiftTypeMap: MutableMap<String, ShiftTypeEntity> = HashMap()
            // Legacy schedules have exactly four shifts, each paired with its own colour field.
            // shiftTypeMap keys the new types by name so that work-day characters can be resolved
            // below. A null colour throws at the !!.
            val legacyShiftNames = arrayOf("A", "B", "C", "D")
            val legacyShiftColors = arrayOf(schedule.colorA, schedule.colorB, schedule.colorC, schedule.colorD)
            for (index in legacyShiftNames.indices) {
                val shiftType = ShiftTypeEntity()
                shiftType.calendar.attach(calendar)
                shiftType.name = legacyShiftNames[index]
                shiftType.hexColor = Util.hexStringFromColor(legacyShiftColors[index]!!)
                shiftType.save()
                shiftTypeMap[shiftType.name!!] = shiftType
            }

            // Create Shift Schedule
            val shiftSchedule = ShiftScheduleEntity()
            // The calendar gets one shift schedule, starting on the legacy start date; a null date
            // throws.
            shiftSchedule.calendar.attach(calendar)
            shiftSchedule.startDate = schedule.startDate!!
            shiftSchedule.save()

            Timber.i("Created shift schedule: ${shiftSchedule.startDate}")

            // Create work days
            val legacyWorkDaysArray: String = try {
                // A built-in pattern is used only when shiftType is a valid index into
                // CALENDAR_TYPE_PATTERNS. Otherwise the custom string is used, or "AA" when that
                // is null. Any exception in the built-in branch, such as a null myShift or an
                // index past CALENDAR_START_OFFSETS, also falls back to "AA".
                if (schedule.shiftType != null && schedule.shiftType!! >= 0 && schedule.shiftType!! < Database.CALENDAR_TYPE_PATTERNS.size) {
                    val startOffset = Database.CALENDAR_START_OFFSETS[schedule.shiftType!!][schedule.myShift!!]
                    var offset = startOffset
                    val legacyPattern: MutableList<String> = mutableListOf()
                    // Bring negative start offsets up to a non-negative value
                    while (offset < 0) {
                        // Adds 2 per pass until the offset is non-negative; for example, -3
                        // becomes -1 and then 1. This keeps the modulo below from seeing a
                        // negative index.
                        offset += "AA".length
                    }
                    // Rotates the pattern left by offset, so element i is pattern[(i + offset) %
                    // size]. With a four-entry pattern [p0, p1, p2, p3] and offset 1, the result
                    // is [p1, p2, p3, p0]. An offset larger than size wraps through the modulo.
                    while (legacyPattern.size < Database.CALENDAR_TYPE_PATTERNS[schedule.shiftType!!].size) {
                        legacyPattern.add(Database.CALENDAR_TYPE_PATTERNS[schedule.shiftType!!][(legacyPattern.size + offset) % Database.CALENDAR_TYPE_PATTERNS[schedule.shiftType!!].size])
                    }
                    // Joined with commas so that both branches produce the same comma-separated
                    // form, which is parsed below.
                    legacyPattern.joinToString(",")
                } else {
                    schedule.custom ?: "AA"
                }
            } catch (exception: Exception) {
                "AA"
            }
            // Each comma-separated element is one work day, in order, and each character in it is
            // one shift. For "AB,C", day 0 gets shifts A and B, and day 1 gets shift C.
            val workdays = legacyWorkDaysArray.split(",")
            for (i in workdays.indices) {
                val workDay = WorkDayEntity()
                workDay.displayOrder = i
                workDay.shiftSchedule.attach(shiftSchedule)
                workDay.save()

                // Add shifts
                for (k in 0 until workdays[i].length) {
                    val shift = ShiftEntity()
                    shift.workDay.attach(workDay)
                    shift.displayOrder = k
                    // Characters are looked up in shiftTypeMap; any character other than A, B, C
                    // or D gets null there.
                    shift.shiftType.attach(shiftTypeMap[workdays[i][k].toString()])
                    shift.save()
                }

                Timber.i("Created work day: ${workdays[i]}")
            }

            // Import counter values
            for (eventType in EventType.getAllEventTypesForCalendar(schedule.id!!, db)) {
                // Only legacy event types with statistics carry counters; all others are logged
                // and skipped.
                if (!eventType.hasStats()) {
                    Timber.i("Skipped non-stat event type ${eventType.name}")
                    continue
                }

                val eventTypeName = eventType.name!!
                // The match is by name, case-insensitively, within the new calendar only. So only
                // legacy types whose names match a default type just created receive counters;
                // unmatched names are logged below.
                val appEventType = EntityQueryBuilder(EventTypeEntity::class)
                        .where("calendarId", calendar.id.toString())
                        .where("name = :name COLLATE NOCASE", "name" to eventTypeName)
                        .first()
                if (appEventType != null) {
                    // The four preference values are keyed by the legacy type's uuid. A missing
                    // key gives "", which leaves the matching field untouched, while a stored null
                    // passes the "" checks.
                    val dateString = preferences.getString("STATS-${eventType.uuid}-START", "")
                    val timeString = preferences.getString("STATS-${eventType.uuid}-CARRIED", "")
                    val frequencyString = preferences.getString("STATS-${eventType.uuid}-PERIOD", "")
                    val carryOverString = preferences.getString("STATS-${eventType.uuid}-PER-PERIOD", "")

                    // Store time accrual start date
                    if (dateString != "") {
                        try {
                            // Expects a full English month name, a two-digit day and a four-digit
                            // year. The US locale makes month names parse in English regardless of
                            // the device locale. Unparsable text falls back to the current date.
                            val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
                            val date = dateFormat.parse(dateString)
                            appEventType.accrualStartDate = DateTime(date)
                            Timber.i("Set ${appEventType.name} event type accrual start: ${appEventType.accrualStartDate}")

                        } catch (e: Exception) {
                            // These will fall back to current date if invalid
                            appEventType.accrualStartDate = DateTime()
                        }
                    }

                    // Store time carried over
                    if (timeString != "") {
                        try {
                            timeString?.let { appEventType.timeCarriedOver = it.toDouble() }
                            Timber.i("Set ${appEventType.name} event type carried over: ${appEventType.timeCarriedOver}")

                        } catch (e: Exception) {
                            appEventType.timeCarriedOver = 0.0
                        }
                    }

                    // Store accrual period
                    if (carryOverString != "") {
                        // Maps the four legacy labels by exact, case-sensitive match; any other
                        // value, including null, becomes Weekly.
                        appEventType.accrualPeriod = when (carryOverString) {
                            "Weekly" -> AccrualPeriod.Weekly
                            "Monthly" -> AccrualPeriod.Monthly
                            "Annually" -> AccrualPeriod.Annually
                            "Biweekly" -> AccrualPeriod.BiWeekly
                            else -> AccrualPeriod.Weekly
                        }
                        Timber.i("Set ${appEventType.name} event type accrual period: ${appEventType.accrualPeriod}")
                    }

                    // Time accrued
                    if (frequencyString != "") {
                        try {
                            // Follows the same rule as the carried-over time: non-numeric text
                            // resets the value to 0.0, and null leaves it unchanged.
                            frequencyString?.let { appEventType.timeAccruedPerPeriod = it.toDouble() }
                            Timber.i("Set ${appEventType.name} event type time accrued per period: ${appEventType.timeAccruedPerPeriod}")

                        } catch (e: Exception) {
                            appEventType.timeAccruedPerPeriod = 0.0
                        }
                    }
                    // Saved once after all four fields, whether or not any of them changed.
                    appEventType.save()

                } else {
                    Timber.i("Did not find event type ${eventType.name}")
                }
            }

            // Events
            val events = Event.getAllEventsForCalendar(schedule.id!!, db)
            for (event in events) {
                // A null flag field is treated as 0, so none of the event-flag branches below
                // apply.
                val eventFlags = event.flags ?: 0

                Timber.i("Migrating event: ${event.name} - ${event.startDate}")

                // Events whose type uuid has no legacy row are logged and not imported; a null
                // type throws at the !!.
                val legacyEventType = EventType.getByUuid(event.type!!, db)
                if (legacyEventType != null) {
                    val legacyEventTypeFlags = legacyEventType.flags ?: 0

                    Timber.i("Legacy event type: ${legacyEventType.name}")

                    var appEventTypeName = legacyEventType.name!!
                    // Bit 0x40 on the legacy type forces the Trade event type and, further down,
                    // forces time lost; bit 0x20 also forces the Trade type.
                    var importAsTrade = (legacyEventTypeFlags and 0x40) != 0
                    if (importAsTrade || (legacyEventTypeFlags and 0x20) != 0) {
                        Timber.i("Forcing Trade event type")
                        appEventTypeName = "Trade"
                    }

                    // The name is matched case-insensitively. When no match exists, a plain,
                    // enabled, non-system type is created without statistics or time-earned text,
                    // so later events with the same name reuse it.
                    var appEventType = EntityQueryBuilder(EventTypeEntity::class)
                            .where("calendarId", calendar.id.toString())
                            .where("name = :name COLLATE NOCASE", "name" to appEventTypeName)
                            .first()
                    if (appEventType == null) {
                        appEventType = EventTypeEntity()
                        appEventType.calendar.attach(calendar)
                        appEventType.name = appEventTypeName
                        appEventType.isSystemType = false
                        appEventType.isEnabled = true
                        appEventType.hasStatistics = false
                        appEventType.trackHoursOnly = false
                        appEventType.allowTimeEarnedEvents = false
                        appEventType.timeEarnedText = ""
                        appEventType.timeEarnedStatsText = ""
                        appEventType.timeUsedText = ""
                        appEventType.timeUsedStatsText = ""
                        appEventType.isTimeEarnedDefault = false
                        appEventType.save()

                        Timber.i("Created new basic event type: ${appEventType.name}")
                    }

                    // Create app event
                    val appEvent = EventEntity()
                    appEvent.calendar.attach(calendar)
                    appEvent.title = event.name
                    appEvent.startDate = event.startDate
                    appEvent.endDate = event.endDate
                    appEvent.eventType.attach(appEventType)
                    // Bit 0x800 of the event's own flags makes the event all-day.
                    appEvent.allDay = eventFlags and 0x800 != 0
                    // The alert is the lead time in seconds; a notification 15 minutes before the
                    // start gives 900000 ms / 1000 = 900.0. It is set only when both dates exist
                    // and differ.
                    if (event.notification != null && event.startDate != null && event.notification != event.startDate) {
                        appEvent.alert = ((event.startDate!!.millis - event.notification!!.millis) / 1000f).toDouble()
                    }

                    // Import event length
                    if (event.minutes != null) {
                        // Minutes become hours, and a negative length is stored as positive hours
                        // with isTimeLost set; -90 minutes gives 1.5 hours lost. The legacy type
                        // flags then override that: 0x40 forces lost, otherwise 0x20 forces not
                        // lost, otherwise 0x4 inverts it.
                        appEvent.hours = event.minutes!! / 60.toDouble()
                        if (appEvent.hours!! < 0) {
                            appEvent.isTimeLost = true
                            appEvent.hours = appEvent.hours!! * -1

                        } else {
                            appEvent.isTimeLost = false
                        }
                        if (importAsTrade) {
                            // Forcing as time given away
                            appEvent.isTimeLost = true

                        } else if ((legacyEventTypeFlags and 0x20) != 0) {
                            // Flipping event length (trade type)
                            appEvent.isTimeLost = false

                        } else if ((legacyEventTypeFlags and 0x4) != 0) {
                            // Flipping event length (time off type)
                            appEvent.isTimeLost = !appEvent.isTimeLost!!
                        }
                    } else {
                        // Without a length, isTimeLost comes from the type flags alone. 0x20 gives
                        // false; otherwise 0x40 or 0x4 gives true, and neither gives false.
                        appEvent.isTimeLost =
                            (legacyEventTypeFlags and 0x20) == 0 && (importAsTrade || (legacyEventTypeFlags and 0x4) != 0)
                    }

                    // Recurrence
                    if (eventFlags and (0x20 or 0x200 or 0x400 or 0x40000 or 0x80000) != 0) {
                        // dayOfWeek and weekOfWeekyear are Joda-Time values, Monday 1 to Sunday 7
                        // and the ISO week. monthWeek counts whole weeks since the 1st, plus one.
                        // The 15th is 14 days in, which is 2 weeks, so it gives 3; days 1 to 7
                        // give 1.
                        val day = event.startDate!!.dayOfWeek
                        val week = event.startDate!!.weekOfWeekyear
                        val monthWeek =
                            Weeks.weeksBetween(event.startDate!!.withDayOfMonth(1), event.startDate).weeks + 1
                        // Only the first set flag, in the order 0x20, 0x200, 0x400, 0x40000,
                        // 0x80000, picks the rule. When 0x20 is set but recurring is null, the
                        // rule stays null and the event is saved without recurrence.
                        var recurrenceRule: SchedulerEventRecurrenceRule? = null
                        if (eventFlags and 0x20 != 0) {
                            val daysUntilRepeat = event.recurring
                            if (daysUntilRepeat != null) {
                                // recurring counts days. 1 is daily; 7, 14, 21 and 28 become
                                // weekly with intervals 1 to 4. Any other count is daily with that
                                // interval, so 10 repeats every 10 days.
                                recurrenceRule = when(daysUntilRepeat) {
                                    1 -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily, daysUntilRepeat, null, "Daily")
                                    7 -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly, 1, null, "Weekly")
                                    14 -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly, 2, null, "Every 2 Weeks")
                                    21 -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly, 3, null, "Every 3 Weeks")
                                    28 -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyWeekly, 4, null, "Every 4 Weeks")
                                    else -> SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily, daysUntilRepeat, null, "Custom Days")
                                }

                                // Does user want to repeat monthly?
                            }

                        } else if (eventFlags and 0x200 != 0) {
                            recurrenceRule = SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly, 1, null, "Every Month")

                            // Does user want to repeat yearly?
                        } else if (eventFlags and 0x400 != 0) {
                            recurrenceRule = SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyYearly, 1, null, "Every Year")

                            // Does user want to repeat on the week day its on?
                        } else if (eventFlags and 0x40000 != 0) {
                            recurrenceRule = SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyMonthly, 1, null, "This week's day (monthly)")
                            // Monthly on the same weekday in the same week of the month, using
                            // monthWeek from above.
                            recurrenceRule.daysOfTheWeek = listOf(EventRecurrenceDayOfWeek(day, monthWeek))

                            // Does user want to repeat on the week day its on?
                        } else if (eventFlags and 0x80000 != 0) {
                            recurrenceRule = SchedulerEventRecurrenceRule(SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyYearly, 1, null, "This week's day (yearly)")
                            // Yearly on the same weekday in the same ISO week of the year.
                            recurrenceRule.daysOfTheWeek = listOf(EventRecurrenceDayOfWeek(day, week))
                        }

                        // Save rule to event
                        appEvent.recurrenceRule = recurrenceRule
                    }

                    // Assign "contact" (legacy name) if this is a trade event type, otherwise it has to be a note
                    if (legacyEventTypeFlags and 0x20 != 0 || importAsTrade) {
                        // Trade-style events require a description, which becomes a contact; a
                        // null description throws at the !!.
                        val description = event.description!!

                        // Contacts are deduplicated per calendar by case-insensitive name, so
                        // repeated trades with one person share one ContactEntity.
                        var appContact = EntityQueryBuilder(ContactEntity::class)
                                .where("calendarId", calendar.id.toString())
                                .where("name = :name COLLATE NOCASE", "name" to description)
                                .first()
                        if (appContact == null) {
                            appContact = ContactEntity()
                            appContact.calendar.attach(calendar)
                            appContact.name = description
                            appContact.save()
                        }
                        appEvent.contact.attach(appContact)

                    } else {
                        appEvent.notes = event.description
                    }

                    Timber.i("Created event: ${appEvent.title} (${appEvent.eventType.get()?.name}) - ${appEvent.startDate}")
                    // Saved last, after the type, length, recurrence and contact or notes are all
                    // set.
                    appEvent.save()

                } else {
                    Timber.i("MISSING LEGACY EVENT TYPE: ${event.type}")
                }
            }

            // Import Certifications
            val certificationJSON = preferences.getString("CERTIFICATIONS", "[]")
            // The certifications array is parsed in one try, so the first malformed element stops
            // the remaining certifications. The error is logged and the migration moves on to
            // continuing education. Each element needs "name" and an "expiration" in epoch
            // milliseconds.
            try {
                val array = JSONArray(certificationJSON)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val certification = CertificationEntity()
                    certification.name = obj.getString("name")
                    val millis = obj.getLong("expiration")
                    certification.expirationDate = DateTime(millis)
                    certification.save()

                    Timber.i("Created certification: ${certification.name} - ${certification.expirationDate}")
                }

            } catch (e: Exception) {
                Timber.e(e, "Error migrating certifications (${certificationJSON})")
            }

            // Import continuing educations
            val educationJSON = preferences.getString("ContinueEducation.Courses", "{}")
            // The stored value is an object with optional "state" and "national" arrays. A missing
            // key skips that group, and the "{}" default imports nothing.
            try {
                val courses = JSONObject(educationJSON)
                if (courses.has("state")) {
                    val array = courses.getJSONArray("state")

                    for (i in 0 until array.length()) {
                        // A bad state entry is logged and skipped, and the others still import.
                        // Hours are stored as text and parsed as doubles, so non-numeric hours
                        // fail that entry.
                        try {
                            val obj = array.getJSONObject(i)
                            val educationEntity = ContinuingEducationEntity()
                            educationEntity.name = obj.getString("name")
                            educationEntity.hours = obj.getString("hours").toDouble()
                            educationEntity.typeCode = "state_education"
                            educationEntity.save()

                            Timber.i("Created continuing education (name=${educationEntity.name}) (hours=${educationEntity.hours})")

                        } catch (e: Exception) {
                            Timber.e(e, "Error creating continuing education")
                        }
                    }
                }
                if (courses.has("national")) {
                    val array = courses.getJSONArray("national")

                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // National entries are imported only when getTypeCodeForTypeName maps
                        // their category; unmapped ones are logged and skipped. Reading the object
                        // and its category sits outside the inner try, so a failure there jumps to
                        // the outer catch and ends the national group.
                        val newTypeCode = ContinuingEducationEntity.getTypeCodeForTypeName(obj.getString("category"))
                        if (newTypeCode == null) {
                            Timber.i("Unable to map legacy type name: ${obj.getString("category")}")
                            continue
                        }

                        try {
                            val educationEntity = ContinuingEducationEntity()
                            educationEntity.name = obj.getString("name")
                            educationEntity.hours = obj.getString("hours").toDouble()
                            educationEntity.typeCode = newTypeCode
                            educationEntity.save()

                            Timber.i("Created continuing education (name=${educationEntity.name}) (hours=${educationEntity.hours}) (typeCode=${educationEntity.typeCode})")

                        } catch (e: Exception) {
                            Timber.e(e, "Error creating continuing education")
                        }
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Error migrating continuing educations (${educationJSON})")
            }

            // Import exposures
            val exposureJSON = preferences.getString("Exposure.Incidents", "[]")
            // Each exposure has its own try, so one bad entry is logged and the rest still import;
            // only an unparsable array ends the group.
            try {
                val array = JSONArray(exposureJSON)

                for (i in 0 until array.length()) {
                    try {
                        val obj = array.getJSONObject(i)
                        val exposureEntity = ExposureEntity()
                        exposureEntity.date = DateTime(obj.getLong("time"))
                        exposureEntity.location = obj.getString("location")
                        // An empty incident number gives "Incident"; "42" gives "Incident #42".
                        exposureEntity.incidentDescription = if (obj.getString("number") == "") "Incident" else "Incident #${obj.getString("number")}"
                        exposureEntity.details = obj.getString("details")
                        // The three type levels are stored together as a Gson-serialized map keyed
                        // primary, secondary and tertiary.
                        exposureEntity.typeData = Serializer.createGson().toJson(hashMapOf(
                                "primary" to obj.getString("type"),
                                "secondary" to obj.getString("subtype1"),
                                "tertiary" to obj.getString("subtype2")
                        ))
                        exposureEntity.save()

                        Timber.i("Created exposure: ${exposureEntity.incidentDescription}")

                    } catch (e: Exception) {
                        Timber.e(e, "Error creating exposure")
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Error migrating exposures (${exposureJSON})")
            }
        }
    }

    /**
     * Refreshes the display to reflect the current status
     */
    private fun refreshStatus() {
        // Populate the legacy db status container
        binding.statusContainer.removeAllViews()
        // First use of the lazy legacyDatabase property opens the legacy database here. All events
        // of each schedule are loaded only to count them for the summary.
        var localDb = legacyDatabase
        val db = localDb.readableDatabase
        var calendarCount = 0
        var eventCount = 0
        for (schedule in Schedule.getAllSchedules(db)) {
            calendarCount++
            eventCount += Event.getAllEventsForCalendar(schedule.id!!, db).size
            val textView = TextView(this)
            textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Each row pairs the legacy name with the title getValidNameForImportedCalendar would
            // pick now, based on the calendars saved at this moment.
            textView.text = Util.fromHtml("<b>${(schedule.name)}</b> will be imported with the name <b>${this.getValidNameForImportedCalendar(schedule.name!!)}</b>")

            binding.statusContainer.addView(textView)
        }
        // A plural "s" is added for every count other than one, so 0 events reads "0 events" and 1
        // calendar reads "1 old calendar".
        val suffix1 = if (calendarCount == 1) "" else "s"
        val suffix2 = if (eventCount == 1) "" else "s"
        binding.statusTextView.text = Util.fromHtml("You have <b>${(calendarCount)}</b> old calendar${(suffix1)} containing <b>${(eventCount)}</b> event${(suffix2)}. In order to view old calendar data in this new version of the application, you must choose the Import Data option below.")
    }

    /**
     * Returns the first free title: the original name, then "Name (2)", "Name (3)" and so on, each
     * checked case-insensitively against saved calendars. If "Main" and "main (2)" exist, the
     * result is "Main (3)". The loop ends only when a free name is found.
     */
    private fun getValidNameForImportedCalendar(originalCalendarName: String): String {
        var newName = originalCalendarName
        var attempt = 1
        while (true) {
            if (attempt > 1) {
                newName = "$originalCalendarName ($attempt)"
            }
            val existing = EntityQueryBuilder(CalendarEntity::class)
                    .where("title = :title COLLATE NOCASE", "title" to newName)
                    .first()
            if (existing == null) break
            attempt++
        }
        return newName
    }
}
