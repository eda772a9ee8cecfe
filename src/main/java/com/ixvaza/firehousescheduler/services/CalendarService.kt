/*
 * Gathers calendar events from three kinds of source and keeps a scheduler calendar mirrored into
 * an Android calendar. Device calendars are read through CalendarContract, system calendars come
 * from an in-memory list that other code sets, and scheduler calendars and their events are loaded
 * from the app database. getEventsForVisibleCalendars collects the visible calendars, calls
 * getEventsForCalendar for each one and sorts the merged list. calculateHours and
 * getStatsForEventType turn scheduler events into accrual totals, while syncSchedulerCalendar
 * writes shift schedules and events out as Android events linked through SyncedEventEntity rows.
 * Background work runs on the AsyncTask thread pool with callbacks on the main thread, and
 * separate lock objects guard the system calendar list, calendar sync and local notification
 * updates.
 */
package com.ixvaza.firehousescheduler.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.os.AsyncTask
import android.provider.CalendarContract
import android.util.Log
import androidx.core.app.ActivityCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.Repository
import com.lorribex.fluid.querybuilder.components.CanFilter
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotalsTree
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.android.AndroidCalendar
import com.ixvaza.firehousescheduler.data.android.AndroidEvent
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.SyncedEventEntity
import com.ixvaza.firehousescheduler.data.repositories.EventRepository
import com.ixvaza.firehousescheduler.extensions.indexOfFirstElementMatching
import com.ixvaza.firehousescheduler.extensions.indexOfLastElementMatching
import com.ixvaza.firehousescheduler.services.calendar.CalendarObject
import com.ixvaza.firehousescheduler.services.calendar.DeviceCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.DeviceEventObject
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventRecurrenceRule
import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarEventObject
import com.ixvaza.firehousescheduler.services.calendar.SystemCalendarObject
import java.util.SortedMap
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDateTime
import org.joda.time.Months
import org.joda.time.Years
import timber.log.Timber

/**
 * A single instance serves the whole app through sharedInstance; the private constructor keeps
 * other code from creating more.
 */
class CalendarService private constructor() {
    /**
     * The instance is built when Holder is first touched, and the JVM's class initialization does
     * that exactly once even if several threads ask at the same moment.
     */
    private object Holder { internal val INSTANCE = CalendarService() }

    /**
     * The companion functions use no instance state; they build default data and save local
     * notification entities.
     */
    companion object {
        val sharedInstance: CalendarService
            get() = Holder.INSTANCE

        /**
         * Maps a label to a candidate end date for the given accrual variant, with every date
         * computed from one snapshot of now. Periodically gives today plus today shifted by one
         * and two years, and Event replaces today with DateUtils.lastDayOfYear(today). Every other
         * variant gets an empty map. A HashMap is returned, so iteration order is not the order
         * written here.
         */
        fun eventEndDateMapForAccrualVariant(variant: EventTypeEntity.AccrualVariant): HashMap<String, DateTime> {
            val today = DateTime()
            return when (variant) {
                EventTypeEntity.AccrualVariant.Periodically -> {
                    hashMapOf(
                            Pair("today", today),
                            Pair("+1 years", today.plusYears(1)),
                            Pair("+2 years", today.plusYears(2))
                    )
                }
                EventTypeEntity.AccrualVariant.Event -> {
                    hashMapOf(
                            Pair("end of year", DateUtils.lastDayOfYear(today)),
                            Pair("+1 years", today.plusYears(1)),
                            Pair("+2 years", today.plusYears(2))
                    )
                }
                else -> hashMapOf()
            }
        }

        /**
         * Saves a LocalNotificationEntity whose message is certText and whose data is a JSON
         * payload with the notification type and the certification id. It does not arm an alarm;
         * scheduleNextLocalNotification reads the saved entities and schedules the earliest one. A
         * triggerDate that is not after the current instant makes the call do nothing.
         */
        fun scheduleCertificationExpirationNotification(certification: CertificationEntity, certText: String, triggerDate: DateTime): Unit {
            if (triggerDate > DateTime()) {
                val dataMap = hashMapOf<String, Any?>()
                dataMap["notificationType"] = LocalNotificationEntity.NOTIFICATION_TYPE_CERTIFICATION_EXPIRATION
                dataMap["certificationId"] = certification.id.toString()

                val notification = LocalNotificationEntity()
                notification.triggerDate = triggerDate
                notification.title = "Certification Expiration Reminder"
                notification.message = certText
                // The map becomes a JSON object string, so the id travels as a string value.
                notification.data = Serializer.createGson().toJson(dataMap)
                notification.save()

                Timber.i("Created local notification (id=${notification.id}) for certification (${certification.name}) ($certText) at ${triggerDate}")
            }
        }

        /**
         * interval counts seconds before the event start. A start at 09:00 with interval 900 gives
         * a trigger at 08:45, and the entity is saved only if that moment is still in the future.
         */
        fun scheduleEventNotification(event: SchedulerEventObject, interval: Int) {
            val triggerDate = DateTime(event.startDate).minusSeconds(interval)

            if (triggerDate > DateTime()) {
                val dataMap = hashMapOf<String, Any?>()
                dataMap["notificationType"] = LocalNotificationEntity.NOTIFICATION_TYPE_EVENT_REMINDER
                dataMap["eventId"] = event.eventId
                // For an occurrence of a recurring event, the payload also carries that
                // occurrence's bounds as epoch-millisecond strings, next to the event id that all
                // occurrences share.
                if (event.occurrenceStartDate != null) {
                    dataMap["occurrenceStartDateMillis"] = event.startDate.millis.toString()
                    dataMap["occurrenceEndDateMillis"] = event.endDate.millis.toString()
                }

                val notification = LocalNotificationEntity()
                notification.triggerDate = triggerDate
                // The title joins the event type name and the event title with a colon, and the
                // message is the event's formatted start.
                val eventType = event.eventEntity.eventType.get()
                notification.title = "${eventType?.name}: ${event.title}"
                notification.message = event.formattedStartDate
                notification.data = Serializer.createGson().toJson(dataMap)
                notification.save()

                Timber.i("Created local notification (id=${notification.id}) for ${event.title} at $triggerDate")
            }
        }

        /**
         * Pairs four key names with four fixed colors by position. Whichever naming is chosen, the
         * first key gets dark red, the second dark blue, the third dark green and the fourth
         * yellow; for Letter, "A" gets dark red and "D" yellow. The result is sorted by key, which
         * for ColorName gives the order blue, green, red, yellow while each name keeps its own
         * color.
         */
        fun getDefaultShiftTypeHexColors(indexBy: ShiftTypeColorIndex): SortedMap<String, String> {
            val shiftTypeNames = when (indexBy) {
                ShiftTypeColorIndex.ColorName -> listOf("red", "blue", "green", "yellow")
                ShiftTypeColorIndex.Letter -> ('A'..'D').map(Char::toString)
                ShiftTypeColorIndex.Number -> (1..4).map(Int::toString)
            }
            val shiftTypeHexColors = listOf(
                    Util.hexStringFromColor(Color.rgb(127, 0, 0)),
                    Util.hexStringFromColor(Color.rgb(0, 0, 127)),
                    Util.hexStringFromColor(Color.rgb(0, 127, 0)),
                    Util.hexStringFromColor(Color.rgb(255, 216, 0)),
            )
            val hexColorsByName = HashMap<String, String>()
            // zip pairs elements by index and stops at the shorter list; both lists hold four
            // entries here.
            for ((name, hexColor) in shiftTypeNames.zip(shiftTypeHexColors)) {
                hexColorsByName[name] = hexColor as String
            }
            // Sorting by key fixes the order in which getDefaultShiftTypes creates its entities.
            return hexColorsByName.toSortedMap()
        }

        /**
         * Creates one unsaved ShiftTypeEntity per entry, in the sorted key order of
         * getDefaultShiftTypeHexColors; saving them is left to the caller.
         */
        fun getDefaultShiftTypes(indexBy: ShiftTypeColorIndex): List<ShiftTypeEntity> {
            return getDefaultShiftTypeHexColors(indexBy).map {
                val shiftTypeEntity = ShiftTypeEntity()
                shiftTypeEntity.name = it.key
                shiftTypeEntity.hexColor = it.value
                shiftTypeEntity
            }
        }

        /**
         * Builds thirteen unsaved system event types from maps that list only what differs from
         * the defaults applied in the map block below. Six entries name an accrual variant and so
         * get statistics; the rest are plain labels.
         */
        fun getDefaultEventTypes(): List<EventTypeEntity> {
            return listOf<HashMap<String, Any?>>(
                    hashMapOf("name" to "Comp Time", "accrualVariant" to EventTypeEntity.AccrualVariant.Event, "allowTimeEarnedEvents" to true, "timeEarnedText" to "I earned time", "timeUsedText" to "I used time", "timeEarnedStatsText" to "Earned", "timeUsedStatsText" to "Used", "isTimeEarnedDefault" to true),
                    hashMapOf("name" to "Court Day"),
                    hashMapOf("name" to "Debit"),
                    hashMapOf("name" to "Education"),
                    hashMapOf("name" to "FLSA"),
                    hashMapOf("name" to "Holiday Time", "accrualVariant" to EventTypeEntity.AccrualVariant.Event, "allowTimeEarnedEvents" to true, "timeEarnedText" to "I earned time", "timeUsedText" to "I used time", "timeEarnedStatsText" to "Earned", "timeUsedStatsText" to "Used", "isTimeEarnedDefault" to true),
                    hashMapOf("name" to "Kelly"),
                    hashMapOf("name" to "Overtime", "accrualVariant" to EventTypeEntity.AccrualVariant.Totals, "trackHoursOnly" to false, "allowTimeEarnedEvents" to true, "timeEarnedText" to "I earned time", "timeUsedText" to "I used time", "timeEarnedStatsText" to "Earned", "timeUsedStatsText" to "Used", "isTimeEarnedDefault" to true),
                    hashMapOf("name" to "Payday"),
                    hashMapOf("name" to "Sick Leave", "accrualVariant" to EventTypeEntity.AccrualVariant.Periodically, "trackHoursOnly" to true, "timeEarnedText" to "I earned time", "timeUsedText" to "I used time", "timeEarnedStatsText" to "Earned", "timeUsedStatsText" to "Used"),
                    hashMapOf("name" to "Trade", "accrualVariant" to EventTypeEntity.AccrualVariant.Contact, "timeEarnedText" to "I am working for them", "timeUsedText" to "They are working for me", "timeEarnedStatsText" to "Owed", "timeUsedStatsText" to "I Owe", "isTimeEarnedDefault" to true),
                    hashMapOf("name" to "Union Meeting"),
                    hashMapOf("name" to "Vacation", "accrualVariant" to EventTypeEntity.AccrualVariant.Periodically),
            ).map {
                val eventType = EventTypeEntity()
                eventType.name = it["name"] as String?
                eventType.isSystemType = true
                // hasStatistics depends only on whether the entry names an accrual variant.
                eventType.hasStatistics = it["accrualVariant"] != null
                // The reset runs before the assignments below, so the explicit values from the map
                // win over whatever the reset sets for those fields.
                if (it["accrualVariant"] != null) eventType.resetAccrualFieldsForAccrualVariant(it["accrualVariant"] as EventTypeEntity.AccrualVariant)
                eventType.trackHoursOnly = it["trackHoursOnly"] as Boolean? ?: false
                eventType.timeEarnedText = (it["timeEarnedText"] as String?) ?: "I earned time"
                eventType.timeEarnedStatsText = (it["timeEarnedStatsText"] as String?) ?: "Earned"
                eventType.timeUsedText = (it["timeUsedText"] as String?) ?: "I used time"
                eventType.timeUsedStatsText = (it["timeUsedStatsText"] as String?) ?: "Used"
                eventType.isTimeEarnedDefault = it["isTimeEarnedDefault"] as Boolean? ?: false
                eventType
            }
        }
    }

    /**
     * Chooses how much of a recurring event removeEvent removes; the value is passed unchanged to
     * RemoveEventSpanAction.
     */
    enum class CalendarSpan {
        ThisEvent,
        FutureEvents,
    }

    // Instance Methods

    interface EventListQueryListener {
        /**
         * Called from onPostExecute, so on the main thread, with the merged events sorted by
         * EventStartDateComparator; for each query, either this or onError runs, never both.
         */
        fun onSuccess(events: List<EventObject>)
        /**
         * Receives the exception that stopped the collection; the events gathered before it are
         * not delivered.
         */
        fun onError(e: Exception)
    }


    /**
     * Guarded by systemCalendarsLockObject. Readers get a copied list, so later replacement never
     * changes what they hold.
     */
    private val systemCalendarList = ArrayList<SystemCalendarObject>()
    private val systemCalendarsLockObject = Object()

    /**
     * Loads one calendar together with its shift types and the chain of shift schedules, work
     * days, shifts and shift type, then wraps it. Returns null when no row has that id.
     */
    fun getSchedulerCalendarById(calendarId: Long): SchedulerCalendarObject? {
        val calendarEntity = EntityQueryBuilder(CalendarEntity::class)
                .with("shiftTypes")
                .with("shiftSchedules.workDays.shifts.shiftType")
                .where("id", calendarId.toString())
                .first() as CalendarEntity?

        if (calendarEntity != null) {
            return SchedulerCalendarObject(calendarEntity)
        } else {
            return null
        }
    }

    /**
     * Wraps every stored calendar; unlike getSchedulerCalendarById, it asks for no related
     * entities up front.
     */
    fun getSchedulerCalendars(): List<SchedulerCalendarObject> {
        return EntityQueryBuilder(CalendarEntity::class).all().map {
            SchedulerCalendarObject(it as CalendarEntity)
        }
    }

    /**
     * Queried from the database again on every read. A stored id of 0 means no calendar is
     * selected and returns null without a query.
     */
    val activeSchedulerCalendar: SchedulerCalendarObject? get() {
        val calendarId = UserPreferences.selectedSchedulerCalendarId
        if (calendarId == 0L) return null
        return getSchedulerCalendarById(calendarId)
    }

    /**
     * Lists the device's calendars through the Calendars provider. Returns an empty array when
     * READ_CALENDAR is not granted or the query returns no cursor. The numbers in the projection
     * comments are the column indexes read below, so the two must change together.
     */
    fun getDeviceCalendars(context: Context): Array<DeviceCalendarObject> {
        val projection: Array<String> = arrayOf(
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                CalendarContract.Calendars.OWNER_ACCOUNT,                  // 3
                CalendarContract.Calendars.CALENDAR_COLOR,                // 4
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL          // 5
        )

        val calendarList = ArrayList<DeviceCalendarObject>()

        val permissionCalRead = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR)

        if (permissionCalRead == PackageManager.PERMISSION_GRANTED) {
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val calendar = DeviceCalendarObject()
                    calendar.calendarId = cursor.getString(0)
                    calendar.accountName = cursor.getString(1)
                    // A missing owner becomes an empty string.
                    calendar.ownerName = cursor.getString(3) ?: ""
                    calendar.displayName = cursor.getString(2)
                    calendar.color = cursor.getInt(4)
                    // isWriteable is true only for an access level of exactly 700. Every other level
                    // reads as false.
                    calendar.isWriteable = cursor.getInt(5) == 700

                    calendarList.add(calendar)
                }
                cursor.close()
            }
        }

        return calendarList.toTypedArray()
    }

    /**
     * Every read copies under the lock, and a write swaps the whole contents in one locked step,
     * so a reader sees either the old list or the new one and never a mix.
     */
    var systemCalendars: List<SystemCalendarObject>
        get() = synchronized(systemCalendarsLockObject) { systemCalendarList.toList() }
        set(calendars) {
        synchronized(systemCalendarsLockObject) {
            systemCalendarList.clear()
            systemCalendarList.addAll(calendars)
        }
    }

    /**
     * Keeps only the system calendars whose id appears in the stored visible ids, filtering a copy
     * taken at call time.
     */
    fun getVisibleSystemCalendars(): Array<SystemCalendarObject> {
        val visibleCalendarIds = UserPreferences.visibleSystemCalendarIds
        return systemCalendars.filter { visibleCalendarIds.contains(it.calendarId) }.toTypedArray()
    }

    /**
     * The set of visible ids is looked up per scheduler calendar, which is null by default;
     * calendars not in that set are dropped.
     */
    fun getVisibleDeviceCalendars(context: Context, schedulerCalendar: SchedulerCalendarObject? = null): Array<DeviceCalendarObject> {
        val calendarList = getDeviceCalendars(context)
        val visibleCalendarIds = UserPreferences.getVisibleDeviceCalendarIds(schedulerCalendar)
        return calendarList.filter({ visibleCalendarIds.contains(it.calendarId) }).toTypedArray()
    }

    // Events
    fun getEventsForVisibleCalendars(startDate: DateTime, endDate: DateTime, listener: EventListQueryListener) {
        // Both values are filled on a worker thread in doInBackground and read in onPostExecute,
        // which AsyncTask runs on the main thread only after doInBackground returns.
        var events = ArrayList<EventObject>()
        var error: Exception? = null

        // The thread pool executor lets this query run alongside other tasks instead of waiting in
        // the serial AsyncTask queue.
        object : AsyncTask<Void, Void, Void>() {
            override fun onPostExecute(result: Void?) {
                val e = error
                if (e != null) listener.onError(e) else listener.onSuccess(events)
            }

            override fun doInBackground(vararg tasks: Void?): Void? {
                try {
                    var calendars = ArrayList<CalendarObject>()
                    // Device calendars come first, then system calendars, then the active
                    // scheduler calendar. Because sortWith is stable, events that the comparator
                    // treats as equal keep this source order.
                    calendars.addAll(getVisibleDeviceCalendars(FirehouseSchedulerApplication.appContext))
                    calendars.addAll(getVisibleSystemCalendars())
                    Log.e("System Calendar Count", getVisibleSystemCalendars().size.toString())

                    val currentSchedulerCal = activeSchedulerCalendar
                    if (currentSchedulerCal != null) {
                        calendars.add(currentSchedulerCal)
                    }

                    calendars.forEach {
                        // Every calendar is queried with the same window; an exception escaping
                        // any one of them ends the loop and is reported for the whole query.
                        events.addAll(getEventsForCalendar(FirehouseSchedulerApplication.appContext, it, startDate, endDate))
                    }

                    if (events.size > 1) events.sortWith(EventStartDateComparator())
                } catch (e: Exception) {
                    // The exception is kept and passed to onError on the main thread instead of
                    // onSuccess.
                    error = e
                }
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Deletes a scheduler event inside a database transaction and reports through the callbacks
     * given. A recurring event goes to RemoveEventSpanAction with its neighbouring occurrences and
     * the chosen span. Any other event is deleted whole with DeleteEventEntity, and span is
     * ignored.
     */
    fun removeEvent(eventObject: SchedulerEventObject, span: CalendarSpan, onSuccess: () -> Unit, onError: (Throwable?) -> Unit) {
        if (eventObject.hasRecurrenceRules()) {
            var eventStart: DateRange? = null
            var eventEnd: DateRange? = null

            // For a recurring event, the occurrences just before and just after the selected one
            // are worked out relative to its start. The span decides how RemoveEventSpanAction uses
            // them.
            eventStart = eventObject.eventEntity.recurrenceRule?.getPreviousOccurrence(
                    eventObject.startDate,
                    DateTime(eventObject.eventEntity.startDate),
                    DateTime(eventObject.eventEntity.endDate)
            )

            // When the rule has no recurrence end, the search for the next occurrence is capped at
            // one hundred years after the selected end, so it always has a bound.
            eventEnd = eventObject.eventEntity.recurrenceRule?.getNextOccurrence(
                    eventObject.startDate,
                    DateTime(eventObject.eventEntity.startDate),
                    DateTime(eventObject.eventEntity.endDate),
                    eventObject.eventEntity.recurrenceRule?.recurrenceEnd ?: eventObject.endDate.plusYears(100)
            )

            db().transaction(
                    RemoveEventSpanAction(span, eventStart, eventEnd, eventObject),
                    RemoveEventNotifySuccess(onSuccess),
                    RemoveEventNotifyError(onError)
            )
        } else {
            db().transaction(
                    DeleteEventEntity(eventObject),
                    RemoveEventNotifySuccessOnDelete(onSuccess),
                    RemoveEventNotifyErrorOnDelete(onError)
            )
        }
    }

    /**
     * Returns the events of one calendar that fall in the window, handled per calendar type; a
     * calendar of any other type yields an empty array. Device and scheduler calendars are read on
     * the calling thread, from the provider and from the database.
     */
    fun getEventsForCalendar(
            context: Context,
            calendarObject: CalendarObject,
            startDate: DateTime,
            endDate: DateTime): Array<EventObject> {
        // Column order here sets the indexes passed to filterEvents: id 0, color 1, begin 2, end
        // 3, title 4, all-day 5.
        val projection: Array<String> = arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.DISPLAY_COLOR,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.ALL_DAY
        )

        var events = ArrayList<EventObject>()

        if (calendarObject is DeviceCalendarObject) {
            val contentResolver = context.contentResolver

            // The Instances provider takes the window as two millisecond values appended to the
            // path, begin then end, and expands recurring device events into single instances.
            var builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            ContentUris.appendId(builder, startDate.millis)
            ContentUris.appendId(builder, endDate.millis)

            val nalc = builder.build()
            val args = arrayOf(calendarObject.calendarId)
            val cursor = contentResolver.query(nalc, projection, "calendar_id = ?", args, null)

            if (cursor != null) {
                // This pass keeps timed instances only; all-day ones come from the second query.
                filterEvents(0, 4, 1, 2, 3, 5, calendarObject, events, false, cursor)
                cursor.close()
            }

            builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            // All-day instances are stored at UTC midnight, so the window is rebuilt from the
            // wall-clock time of startDate read as UTC. Starting one second after that day's UTC
            // midnight leaves out an all-day instance that ends exactly at that midnight, which
            // belongs to the previous day.
            ContentUris.appendId(builder, startDate.toLocalDateTime().toDateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusSeconds(1).millis)
            // The end keeps the wall-clock time read as UTC, with no rounding.
            ContentUris.appendId(builder, endDate.toLocalDateTime().toDateTime(DateTimeZone.UTC).millis)

            val allDayCursor = contentResolver.query(builder.build(), projection, "calendar_id = ?", arrayOf(calendarObject.calendarId), null)

            if (allDayCursor != null) {
                // This pass keeps only all-day instances, so an instance returned by both queries
                // is added once.
                filterEvents(0, 4, 1, 2, 3, 5, calendarObject, events, true, allDayCursor)
                allDayCursor.close()
            }
        } else if (calendarObject is SchedulerCalendarObject) {
            // Loads recurring events that start before the window end and expands each into one
            // SchedulerEventObject per occurrence in the window. All occurrences share the same
            // entity and differ only in their occurrence dates.
            var eventEntities = EntityQueryBuilder(EventEntity::class)
                    .with("eventType")
                    .with("contact")
                    .where("startDate < :end_date", "end_date" to endDate.millis.toString())
                    .where("calendarId", calendarObject.calendarId)
                    .whereNotNull("recurrenceObject")
                    .all()

            eventEntities.forEach {
                val occurrenceRanges = it.recurrenceRule?.getOccurrencesBetweenDates(
                        startDate,
                        endDate,
                        DateTime(it.startDate),
                        DateTime(it.endDate)
                )

                // An entity with no rule gives null ranges and adds nothing.
                occurrenceRanges?.forEach { dateRange ->
                    val occurrenceEvent = SchedulerEventObject(it, calendarObject)
                    occurrenceEvent.occurrenceStartDate = dateRange.startDate
                    occurrenceEvent.occurrenceEndDate = dateRange.endDate
                    events.add(occurrenceEvent)
                }
            }

            // Non-recurring events are included when they overlap the window, with both bounds
            // inclusive, so an event ending exactly at startDate or starting exactly at endDate is
            // kept.
            eventEntities = EntityQueryBuilder(EventEntity::class)
                    .with("eventType")
                    .with("contact")
                    .where("endDate >= :start_date", "start_date" to startDate.millis.toString())
                    .where("startDate <= :end_date", "end_date" to endDate.millis.toString())
                    .where("calendarId", calendarObject.calendarId)
                    .whereNull("recurrenceObject")
                    .all()

            eventEntities.forEach {
                events.add(SchedulerEventObject(it, calendarObject))
            }
        } else if (calendarObject is SystemCalendarObject) {
            try {
                // Copying keeps the subList trimming below from touching the calendar's own event
                // list.
                var calendarEvents = ArrayList(calendarObject.events)
                val lastMatchingIndex = calendarEvents.indexOfLastElementMatching(LastEventIndexPredicate(startDate, endDate))
                // -1 means no event matched, and nothing is added for this calendar.
                if (lastMatchingIndex > -1) {
                    // Keeps the entries up to and including the last match.
                    calendarEvents = ArrayList(calendarEvents.subList(0, lastMatchingIndex + 1))
                    // The list is trimmed from the end first, then from the front. Everything
                    // between the two matches is taken without further checks, so this relies on
                    // events returning entries in the order the matchers test.
                    val firstMatchingIndex = calendarEvents.indexOfFirstElementMatching(FirstEventIndexPredicate(endDate, startDate))
                    if (firstMatchingIndex > -1) {
                        var relevantEvents = calendarEvents.subList(firstMatchingIndex, calendarEvents.size)
                        for (i in relevantEvents) {
                            var eventStart: DateTime
                            var eventEnd: DateTime

                            // All-day entries keep their wall-clock dates and are placed in
                            // startDate's zone, so the day does not shift with the zone their
                            // stored dates carry. Timed entries keep their instants.
                            if (i.isAllDay) {
                                eventStart = LocalDateTime(i.startDate).toDateTime(startDate.zone)
                                eventEnd = LocalDateTime(i.endDate).toDateTime(startDate.zone)
                            } else {
                                eventStart = i.startDate
                                eventEnd = i.endDate
                            }

                            events.add(SystemCalendarEventObject(i.calendar, i.eventId, i.title, i.isAllDay, eventStart, eventEnd))
                        }
                    }
                }
            } catch (e: Exception) {
                // Events added for this calendar before the exception stay in the list and are
                // still returned.
                Timber.e(e, "Error filtering system calendar events")
            }
        }

        return events.toTypedArray()
    }

    /**
     * Turns each cursor row into a DeviceEventObject. A row is skipped if its all-day flag differs
     * from allDayEvents or if a SyncedEventEntity already records its id. syncSchedulerCalendar
     * writes such records for the Android events it creates, so those events are not listed again
     * beside their scheduler events. Each row costs one database query.
     */
    private fun filterEvents(
            idColumn: Int,
            titleColumn: Int,
            colorColumn: Int,
            nDateColumn: Int,
            eDateColumn: Int,
            allDayColumn: Int,
            calendarObject: CalendarObject,
            events: ArrayList<EventObject>,
            allDayEvents: Boolean,
            cursor: Cursor
    ) {
        while (cursor.moveToNext()) {
            val eventId = cursor.getString(idColumn)
            val title = cursor.getString(titleColumn)
            val color = cursor.getInt(colorColumn)
            val startDate = cursor.getLong(nDateColumn)
            val endDate = cursor.getLong(eDateColumn)
            // The provider stores ALL_DAY as 1 for all-day events and 0 otherwise.
            val isAllDay = cursor.getInt(allDayColumn) == 1

            val syncedEvent = EntityQueryBuilder(SyncedEventEntity::class).where("androidEventId", eventId).first()
            if (syncedEvent == null && allDayEvents == isAllDay) {
                var eventStart: DateTime
                var eventEnd: DateTime

                if (isAllDay) {
                    // The UTC midnight is read as a wall-clock time and placed in the default
                    // zone, which keeps the calendar date. An instance beginning at UTC midnight
                    // starts at local midnight of that same day, even where that instant falls on
                    // the previous evening locally.
                    eventStart = LocalDateTime(DateTime(startDate, DateTimeZone.UTC)).toDateTime()
                    eventEnd = LocalDateTime(DateTime(endDate, DateTimeZone.UTC)).toDateTime()
                } else {
                    eventStart = DateTime(startDate)
                    eventEnd = DateTime(endDate)
                }

                val eventObject = DeviceEventObject()
                eventObject.eventId = eventId
                eventObject.eventId = eventId
                // The cast holds because filterEvents is only called from the DeviceCalendarObject
                // branch of getEventsForCalendar.
                eventObject.calendar = calendarObject as DeviceCalendarObject
                eventObject.startDate = eventStart
                eventObject.endDate = eventEnd
                eventObject.isAllDay = isAllDay
                eventObject.color = color
                eventObject.title = title

                events.add(eventObject)
            }
        }
    }

    /**
     * Builds totals for one event type, starting from its carried-over time and endDate. If the
     * type has both an accrual period and a start date, the whole periods elapsed from the accrual
     * start to the end of today, times timeAccruedPerPeriod, are added to hoursEarned. Events of
     * that type are then added through addToTotals. For the Totals variant, events starting after
     * the first day of this year also feed currentYearTotals.
     */
    fun calculateHours(events: List<SchedulerEventObject>, eventType: EventTypeEntity, endDate: DateTime): EventTotalsTree {
        val tree = EventTotalsTree(eventType.timeCarriedOver ?: 0.0, endDate)

        if (eventType.accrualPeriod != null) {
            var accrualStartDate = eventType.accrualStartDate?.let { DateTime(it) }
            var multiplier: Double = 0.0

            if (accrualStartDate != null) {
                // Accrual is counted up to the end of today, not up to the endDate argument.
                val currentDate = DateUtils.endOfDay(DateTime())

                when (eventType.accrualPeriod) {
                    EventTypeEntity.AccrualPeriod.Weekly -> {
                        // Only whole weeks count: 20 days since the accrual start gives floor(20 /
                        // 7) = 2 periods, and at 8 hours per period that adds 16 hours.
                        val weeks = Math.floor(Days.daysBetween(accrualStartDate, currentDate).days / 7.0)
                        multiplier += weeks * (eventType.timeAccruedPerPeriod ?: 0.0)
                    }
                    EventTypeEntity.AccrualPeriod.BiWeekly -> {
                        // Two-week periods work the same way: 20 days gives floor(20 / 14) = 1
                        // period.
                        val weeks = Math.floor(Days.daysBetween(accrualStartDate, currentDate).days / 14.0)
                        multiplier += weeks * (eventType.timeAccruedPerPeriod ?: 0.0)
                    }
                    EventTypeEntity.AccrualPeriod.Monthly -> {
                        // Joda counts whole months and whole years only, so a partial last period
                        // adds nothing.
                        multiplier += Months.monthsBetween(accrualStartDate, currentDate).months * (eventType.timeAccruedPerPeriod ?: 0.0)
                    }
                    EventTypeEntity.AccrualPeriod.Annually -> {
                        multiplier += Years.yearsBetween(accrualStartDate, currentDate).years * (eventType.timeAccruedPerPeriod ?: 0.0)
                    }
                    null -> TODO()
                }
            }

            tree.totals.hoursEarned += multiplier
        }

        events.forEach {
            // Events are matched by type id; events of other types add nothing.
            if (it.eventEntity.eventType.get()?.id == eventType.id) {
                tree.addToTotals(it)

                if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Totals && it.startDate.isAfter(DateUtils.firstDayOfYear(DateTime()))) {
                    // Lost time counts as used and anything else as earned; this split applies
                    // only to the current-year totals.
                    if (it.eventEntity.isTimeLost) {
                        tree.currentYearTotals.hoursUsed += it.calculatedHours
                    } else {
                        tree.currentYearTotals.hoursEarned += it.calculatedHours
                    }
                }
            }
        }

        return tree
    }

    /**
     * Chooses a date window from the accrual variant, loads that window's events from the active
     * scheduler calendar on the calling thread, and passes them to completion with the totals.
     * Periodically and Event run from the accrual start (or from now if there is none) to the end
     * of the day set in the matching preference. Totals and Contact run from DateUtils.epoch() to
     * one year ahead. Any other variant completes at once with no events and a zero tree.
     */
    fun getStatsForEventType(eventType: EventTypeEntity, completion: (events: List<EventObject>, eventType: EventTypeEntity, tree: Any?) -> Unit) {
        var beginDate = DateTime()
        val currentDate = DateTime()
        var endDate: DateTime

        if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Periodically) {
            if (eventType.accrualStartDate != null) {
                beginDate = DateUtils.beginningOfDay(DateTime(eventType.accrualStartDate))
            }

            endDate = DateUtils.endOfDay(UserPreferences.statPeriodicallyEndDatePreference)
        } else if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Event) {
            if (eventType.accrualStartDate != null) {
                beginDate = DateUtils.beginningOfDay(DateTime(eventType.accrualStartDate))
            }

            endDate = DateUtils.endOfDay(UserPreferences.statByEventEndDatePreference)
        } else if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Totals || eventType.accrualVariant == EventTypeEntity.AccrualVariant.Contact) {
            beginDate = DateUtils.epoch()
            endDate = DateUtils.endOfDay(DateTime().plusYears(1))
        } else {
            completion(listOf(), eventType, EventTotalsTree(0.0, currentDate))
            return
        }

        // An active scheduler calendar is required; with none selected, the !! throws. The cast
        // relies on a scheduler calendar yielding only SchedulerEventObject items.
        val events = sharedInstance.getEventsForCalendar(FirehouseSchedulerApplication.appContext, sharedInstance.activeSchedulerCalendar!!, beginDate, endDate).toList() as List<SchedulerEventObject>
        var tree: Any? = null

        // For Contact, the tree is a list of pairs of contact id and EventTotalsTree; for the
        // others, it is one EventTotalsTree.
        if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Contact) {
            // Events with no contact are dropped. With three events, two for contact 5 and one
            // without a contact, the result is one pair whose tree holds the two events. Each
            // contact's tree gets its own carried-over time and accrual.
            val contactEvents = events
                    .groupBy({
                        val contact = it.eventEntity.contact.get() as ContactEntity?
                        contact?.id
                    }, {
                        it
                    })
                    .filter { (it.key != null) }
            tree = contactEvents.toList().map {
                val eventList = it.second
                Pair(it.first!!, calculateHours(eventList, eventType, endDate))
            }.toList()
        } else {
            tree = calculateHours(events, eventType, endDate)
        }

        completion(events, eventType, tree)
    }

    /**
     * Reads one Android calendar by id with every column. The cursor is closed on both paths, and
     * null means no row.
     */
    fun getAndroidCalendar(calendarId: Long): AndroidCalendar? {
        val contentResolver = FirehouseSchedulerApplication.appContext.contentResolver
        val calendarUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId)
        val cursor = contentResolver.query(calendarUri, null, null, null, null)

        if (cursor != null && cursor.moveToNext()) {
            val androidCalendar = AndroidCalendar.fromCursor(cursor)
            cursor.close()
            return androidCalendar
        } else {
            cursor?.close()
            return null
        }
    }

    /**
     * Does the same lookup for an Android event. syncSchedulerCalendar uses the null result to
     * notice an event that was removed outside the app.
     */
    fun getAndroidEvent(eventId: Long): AndroidEvent? {
        val contentResolver = FirehouseSchedulerApplication.appContext.contentResolver
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val cursor = contentResolver.query(eventUri, null, null, null, null)

        if (cursor != null && cursor.moveToNext()) {
            val androidEvent = AndroidEvent.fromCursor(cursor)
            Timber.i("Retrieved android event (id=${androidEvent.id}) (title=${androidEvent.title}) (uri=${androidEvent.customAppUri})")
            cursor.close()
            return androidEvent
        } else {
            cursor?.close()
            return null
        }
    }

    /**
     * Runs syncSchedulerCalendar on the thread pool, then calls completion on the main thread.
     * Exceptions are logged and swallowed, so completion runs whether or not the sync succeeded.
     */
    fun triggerCalendarSync(schedulerCalendar: SchedulerCalendarObject, completion: () -> Unit = {}) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    syncSchedulerCalendar(schedulerCalendar)
                } catch (e: Exception) {
                    Timber.e(e, "Error syncing scheduler calendar")
                }

                return null
            }

            override fun onPostExecute(result: Void?) {
                completion()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Mirrors one scheduler calendar into its linked Android calendar. When shift sync is on, the
     * shift schedule is written as one recurring all-day event per work day; when it is off, those
     * synced events are removed. Then new or changed events are written, orphaned links are
     * deleted and the sync time is saved. Without WRITE_CALENDAR it returns at once, and the lock
     * makes overlapping calls run one after another.
     */
    private fun syncSchedulerCalendar(schedulerCalendar: SchedulerCalendarObject) {
        if (app().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Timber.i("Skipping calendar sync due to insufficient permissions")
            return
        }

        synchronized(calendarSyncLockObject) {
            Timber.i("Syncing calendar: ${schedulerCalendar.title}")

            val calendarEntityRepository = Repository(CalendarEntity::class)
            // The entity is read again by id, so the sync works from the latest saved fields and
            // not from the copy held by the passed object.
            val calendarEntity = calendarEntityRepository.find(schedulerCalendar.calendarEntity.id!!)

            if (calendarEntity != null) {
                if (calendarEntity.syncAndroidCalendarId == null) {
                    Timber.i("No sync calendar set")
                    // Returning here, or at the next check, leaves lastCalendarSyncDate unchanged,
                    // so the next successful sync still treats the calendar as never synced.
                    return
                }

                val androidCalendar = getAndroidCalendar(calendarEntity.syncAndroidCalendarId?.toLong() ?: 0L)
                if (androidCalendar == null) {
                    Timber.i("Android calendar not found")
                    return
                }

                val lastCalendarSyncDate = if (calendarEntity.lastCalendarSyncDate != null) DateTime(calendarEntity.lastCalendarSyncDate) else null
                // A missing lastSavedDate becomes a date one hundred years back, which is older
                // than any earlier sync.
                val lastSavedDate = if (calendarEntity.lastSavedDate == null) DateTime().minusYears(100) else DateTime(calendarEntity.lastSavedDate)
                // Taken before any work, so changes saved while the sync runs are newer than this
                // stamp and are picked up next time.
                val newCalendarSyncDate = DateTime()

                // Shift events are rewritten only on the first sync, or when lastSavedDate is
                // later than the last sync.
                if (calendarEntity.syncShiftSchedule) {
                    // sync shift schedule
                    if (lastCalendarSyncDate != null && lastSavedDate <= lastCalendarSyncDate) {
                        Timber.i("Shift schedule up to date")
                    } else {
                        Timber.i("Syncing shift schedules")
                        
                        // Schedules are walked in order because each one's recurrence ends the day
                        // before the next one starts; the last one has no end.
                        val shiftSchedules = calendarEntity.orderedShiftSchedules.select().all()
                        for ((index, shiftSchedule) in shiftSchedules.withIndex()) {
                            val nextShiftSchedule = if (index + 1 < shiftSchedules.size) shiftSchedules.get(index + 1) else null
                            Timber.i("Sync shift schedule: ${shiftSchedule.startDate}")

                            // currentDate moves forward one day per work day, so the work day at
                            // index k (counting from 0) is first placed k days after the schedule
                            // start.
                            var currentDate = DateTime(shiftSchedule.startDate!!).withTimeAtStartOfDay()
                            val workDays = shiftSchedule.orderedWorkDays.select().all()

                            workDays.forEach { workDay ->
                                val shifts = workDay.orderedShifts.select().all()
                                // Each shift contributes its type name, or "Off" if it has none;
                                // shift names A and C give the title "Shift: A/C".
                                val shiftNames = ArrayList<String>()
                                for (shift in shifts) {
                                    val shiftType = shift.shiftType.get()
                                    shiftNames.add(shiftType?.name ?: "Off")
                                }

                                // An existing link is reused. If its Android event no longer
                                // exists, the link is deleted and a fresh event is built with the
                                // same custom URI, to be linked again after saving.
                                var syncedEvent = workDay.syncedEvent.get()
                                var androidEvent: AndroidEvent? = null
                                if (syncedEvent != null) {
                                    androidEvent = getAndroidEvent(syncedEvent.androidEventId!!.toLong())
                                    if (androidEvent == null) {
                                        syncedEvent.delete()
                                        syncedEvent = null

                                        androidEvent = AndroidEvent()
                                        // Work-day URIs name the calendar id and the work day's
                                        // display order.
                                        androidEvent.customAppUri = "crewcal://syncedworkday/${calendarEntity.id}/${workDay.displayOrder}"
                                        androidEvent.calendarId = androidCalendar.id
                                    }
                                } else {
                                    androidEvent = AndroidEvent()
                                    androidEvent.calendarId = androidCalendar.id
                                    androidEvent.customAppUri = "crewcal://syncedworkday/${calendarEntity.id}/${workDay.displayOrder}"
                                }

                                androidEvent.title = "Shift: ${shiftNames.joinToString("/")}"
                                // The work day's calendar date is set on a UTC midnight, as
                                // all-day events need. A work day on the 3rd gets a start at 00:00
                                // UTC on the 3rd and an end at 00:00 UTC on the 4th.
                                androidEvent.dtStart = DateTime(DateTimeZone.UTC).withYear(currentDate.year).withMonthOfYear(currentDate.monthOfYear).withDayOfMonth(currentDate.dayOfMonth).withTimeAtStartOfDay().millis
                                androidEvent.dtEnd = DateTime(DateTimeZone.UTC).withYear(currentDate.year).withMonthOfYear(currentDate.monthOfYear).withDayOfMonth(currentDate.dayOfMonth).plusDays(1).withTimeAtStartOfDay().millis
                                androidEvent.allDay = true

                                // A daily rule whose interval equals the rotation length repeats
                                // each work day once per cycle; with three work days, each one
                                // repeats every 3 days.
                                val androidRule = SchedulerEventRecurrenceRule()
                                androidRule.frequency = SchedulerEventRecurrenceRule.EventRecurrenceFrequency.EventRecurrenceFrequencyDaily
                                androidRule.interval = workDays.size
                                if (nextShiftSchedule != null) {
                                    androidRule.recurrenceEnd = DateTime(nextShiftSchedule.startDate!!).minusDays(1)
                                }

                                // The rule text is anchored at this work day's first date.
                                androidEvent.recurrenceRule = androidRule.getRFC5545String(currentDate)
                                androidEvent.save()

                                // Only a new Android event gets a new link row; a reused link
                                // already holds the right id.
                                if (syncedEvent == null) {
                                    syncedEvent = SyncedEventEntity()
                                    syncedEvent.workDay.set(workDay)
                                    syncedEvent.calendar.attach(calendarEntity)
                                    syncedEvent.androidEventId = androidEvent.id.toString()
                                    syncedEvent.save()
                                }

                                currentDate = currentDate.plusDays(1)
                            }
                        }
                    }
                } else {
                    // Clean up any remaining shift schedule events
                    val syncedEvents = EntityQueryBuilder(SyncedEventEntity::class)
                            .where("calendarId", calendarEntity.id.toString())
                            .where("workDayId IS NOT NULL")
                            .all()

                    // With shift sync off, every work-day Android event of this calendar is
                    // deleted along with its link row; a missing Android event only skips the
                    // provider delete.
                    syncedEvents.forEach {
                        val androidEvent = getAndroidEvent(it.androidEventId!!.toLong())
                        androidEvent?.delete()
                        it.delete()
                    }
                }

                // Create uploads / updates for regular events
                val events =
                        if (lastCalendarSyncDate == null) {
                            // The first sync takes every event of the calendar. Later syncs take
                            // only events saved after the last sync or never stamped with a save
                            // date.
                            EventRepository().findWithCalendar(calendarEntity.id!!).all()
                        } else {
                            EventRepository().findWithCalendar(calendarEntity.id!!)
                                    .where("calendarId", calendarEntity.id.toString())
                                    .where(CanFilter.CompositeExpression.or()
                                            .whereNull("lastSavedDate")
                                            .where("lastSavedDate > :last_saved_date", "last_saved_date" to lastCalendarSyncDate.millis.toString()))
                                    .all()
                        }

                // Each event reuses its linked Android event, or gets a new one when there is no
                // link or the linked event is gone.
                events.forEach {
                    Timber.i("Syncing updated event: ${it.title} - ${it.startDate}")

                    var syncedEvent = it.syncedEvent.get()
                    var androidEvent: AndroidEvent? = null

                    if (syncedEvent != null) {
                        androidEvent = getAndroidEvent(syncedEvent.androidEventId!!.toLong())
                        if (androidEvent == null) {
                            syncedEvent.delete()
                            syncedEvent = null
                        }
                    }

                    if (androidEvent == null) {
                        androidEvent = AndroidEvent()
                        androidEvent.calendarId = androidCalendar.id
                        // Event URIs name the calendar id and the event id.
                        androidEvent.customAppUri = "crewcal://syncedevent/${calendarEntity.id}/${it.id}"
                    }

                    // Start, end and title must be set; a null in any of them throws.
                    val startDate = DateTime(it.startDate!!)
                    val endDate = DateTime(it.endDate!!)

                    androidEvent.title = it.title!!

                    // All-day events use UTC midnights, with an end one day past the last date
                    // because the end is exclusive. An event on the 5th and 6th becomes 00:00 UTC
                    // on the 5th to 00:00 UTC on the 7th.
                    if (it.allDay) {
                        androidEvent.dtStart = DateTime(DateTimeZone.UTC).withYear(startDate.year).withMonthOfYear(startDate.monthOfYear).withDayOfMonth(startDate.dayOfMonth).withTimeAtStartOfDay().millis
                        androidEvent.dtEnd = DateTime(DateTimeZone.UTC).withYear(endDate.year).withMonthOfYear(endDate.monthOfYear).withDayOfMonth(endDate.dayOfMonth).plusDays(1).withTimeAtStartOfDay().millis
                        androidEvent.allDay = true
                    } else {
                        // Timed events keep their instants and carry the zone id of the start.
                        androidEvent.dtStart = startDate.millis
                        androidEvent.dtEnd = endDate.millis
                        androidEvent.allDay = false
                        androidEvent.timeZone = startDate.zone.id
                    }

                    androidEvent.notes = it.notes ?: ""

                    // A non-recurring event gets a null rule, which also clears a rule left over
                    // from an earlier sync.
                    if (it.recurrenceObject != null) {
                        androidEvent.recurrenceRule = it.recurrenceRule!!.getRFC5545String(startDate)
                    } else {
                        androidEvent.recurrenceRule = null
                    }

                    androidEvent.save()

                    // As with work days, a link row is written only for a newly created Android
                    // event.
                    if (syncedEvent == null) {
                        syncedEvent = SyncedEventEntity()
                        syncedEvent.calendar.attach(calendarEntity)
                        syncedEvent.event.set(it)
                        syncedEvent.androidEventId = androidEvent.id.toString()
                        syncedEvent.save()
                    }
                }

                // Clean up any synced events attached to neither a work day nor an event
                val oprhans = EntityQueryBuilder(SyncedEventEntity::class)
                        .where(CanFilter.CompositeExpression.or()
                                .whereNull("calendarId")
                                .where("calendarId", calendarEntity.id.toString()))
                        .whereNull("eventId")
                        .whereNull("workDayId")
                        .all()

                // Links with neither an event nor a work day, in this calendar or in no calendar,
                // lose their Android event first and then their row. Each step has its own try, so
                // a failure on one orphan is logged and the loop goes on.
                oprhans.forEach {
                    Timber.i("deleting orphaned android event: ${it.androidEventId}")
                    try {
                        val androidEvent = getAndroidEvent(it.androidEventId!!.toLong())
                        androidEvent?.delete()
                    } catch (e: Exception) {
                        Timber.e(e, "Error deleting orphaned android calendar event")
                    }

                    try {
                        it.delete()
                    } catch (e: Exception) {
                        Timber.e(e, "Error delerting orphaned SyncedEvent")
                    }
                }

                // The stamp is saved only after every step above. A sync that throws midway leaves
                // the previous stamp, so the next run selects the same changes again.
                calendarEntity.lastCalendarSyncDate = DateTime(newCalendarSyncDate)
                calendarEntity.save()
            }
        }
    }

    /**
     * Serializes syncSchedulerCalendar. As a property, it is set up when the instance is built,
     * before any method can lock on it.
     */
    private val calendarSyncLockObject = Object()

    /**
     * The work is done by DisableCalendarSyncTask on the thread pool, which receives this service
     * and completion.
     */
    fun disableCalendarSync(schedulerCalendar: SchedulerCalendarObject, completion: () -> Unit = {}) {
        DisableCalendarSyncTask(schedulerCalendar, this, completion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Runs updateLocalNotifications on the thread pool and calls completion on the main thread
     * once it returns.
     */
    fun triggerLocalNotificationsUpdate(completion: () -> Unit = {}) {
        object : AsyncTask<Void, Void, Void>() {
            override fun onPostExecute(result: Void?) {
                completion()
            }

            override fun doInBackground(vararg tasks: Void?): Void? {
                updateLocalNotifications()
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Under its lock, runs UpdateLocalNotificationsAction for the next 180 days in one
     * transaction. On success it schedules the next alarm, and errors go to
     * IgnoreExceptionHandler.
     */
    private fun updateLocalNotifications() {
        val context = FirehouseSchedulerApplication.appContext

        synchronized(localNotificationsLockObject) {
            // updates and creates any missing notifications up to 180 days
            val currentDate = DateTime()
            // 180 days × 86,400 seconds = 15,552,000 seconds.
            val eventEnd = currentDate.plusSeconds(15552000)

            db().transaction(
                    UpdateLocalNotificationsAction(currentDate, eventEnd, context, this),
                    { scheduleNextLocalNotification() },
                    IgnoreExceptionHandler
            )
        }
    }

    /**
     * Arms one alarm for the first LocalNotificationEntity ordered by triggerDate. With request
     * code 0 and the same intent every time, PendingIntent.getBroadcast returns a matching
     * PendingIntent. AlarmManager.set then replaces any alarm already set with it, so only one
     * such alarm is pending.
     */
    fun scheduleNextLocalNotification() {
        val context = FirehouseSchedulerApplication.appContext
        var alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        var notification = EntityQueryBuilder(LocalNotificationEntity::class).orderBy("triggerDate").setMaxResults(1).first() as LocalNotificationEntity?

        if (notification != null) {
            // A saved notification must have a triggerDate; a null throws here.
            val notificationDate = notification.triggerDate!!

            // Only use the alarm manager if the next notification is within 90 days
            if (notificationDate.isBefore(DateTime().plusDays(90))) {
                // The intent carries no extras, only the receiver class.
                val intent = Intent(context, LocalNotificationReceiver::class.java)
                var pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.set(AlarmManager.RTC_WAKEUP, notification.triggerDate!!.millis, pendingIntent)
                Timber.i("Schedule local notification alarm for: ${notification.triggerDate}")
            } else {
                Timber.i("Next notification too far in advance (${notification.triggerDate}), not scheduling yet")
            }
        }
    }

    /**
     * Returns at once; the fetch runs in FetchSystemCalendarsTask on the thread pool.
     */
    fun fetchSystemCalendars() {
        FetchSystemCalendarsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Serializes the body of updateLocalNotifications across threads.
     */
    private val localNotificationsLockObject = Object()

    /**
     * Selects the key style for the default shift types: "1" to "4", "A" to "D", or color names.
     */
    enum class ShiftTypeColorIndex {
        Number,
        Letter,
        ColorName,
    }
}
