package com.ixvaza.firehousescheduler.common

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.text.TextUtils
import com.google.gson.JsonArray
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.billing.local.LocalPurchaseReceipt
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import java.io.FilePermission
import java.security.AccessControlException
import java.security.AccessController
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import timber.log.Timber

/**
 * Keeps every setting in a private SharedPreferences file, reading it again on each property
 * access, so values are never cached here. Nearly all setters use apply(), which updates the
 * in-memory map at once and writes to disk in the background. A later getter call therefore sees
 * the new value straight away.
 */
object UserPreferences {
    private const val PREFERENCES_NAME = "FirehouseScheduler"
    private const val WIDGET_PREFERENCES_NAME = "FirehouseScheduler.Widgets"

    /**
     * Returns the main preferences file unless another name is passed; only the widget methods
     * pass one.
     */
    fun getSharedPreferences(preferencesName: String = PREFERENCES_NAME): SharedPreferences {
        return app().getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }

    /**
     * Reads 0 when no calendar has been stored yet.
     */
    var selectedSchedulerCalendarId: Long
        set(calendarId) {
            getSharedPreferences().edit().putLong("selectedSchedulerCalendarId", calendarId).apply()
        }
        get() {
            return getSharedPreferences().getLong("selectedSchedulerCalendarId", 0)
        }

    /**
     * The key is scoped to a calendar. For a calendar whose calendarId is 42 the key is
     * "visibleCalendarIds42-". With no calendar it is just "visibleCalendarIds". A caller can pass
     * a calendar to read another calendar's list; when none is passed, the active calendar from
     * CalendarService is used.
     */
    fun getVisibleDeviceCalendarIds(schedulerCalendar: SchedulerCalendarObject? = null): List<String> {
        val calendar = schedulerCalendar ?: CalendarService.sharedInstance.activeSchedulerCalendar
        val accountKey = if (calendar == null) {
            ""
        } else {
            "${calendar.calendarId}-"
        }

        // Splitting "" gives [""], so the empty-string filter turns a missing key into an empty
        // list. For example, "3,7" becomes ["3", "7"].
        return getSharedPreferences().getString("visibleCalendarIds$accountKey", "")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
    }

    /**
     * Unlike the getter, this always writes under the active calendar's key, because it takes no
     * calendar parameter.
     */
    fun setVisibleDeviceCalendarIds(calendarIds: List<String>) {
        val activeSchedulerCalendar = (CalendarService.sharedInstance).activeSchedulerCalendar
        val accountKey = if (activeSchedulerCalendar == null) {
            ""
        } else {
            "${activeSchedulerCalendar.calendarId}-"
        }

        // An empty list is joined to "", which the getter reads back as an empty list.
        getSharedPreferences().edit()
                .putString("visibleCalendarIds$accountKey", TextUtils.join(",", calendarIds)).apply()
    }

    var visibleSystemCalendarIds: List<String>
        set(calendarIds) {
            getSharedPreferences().edit().putString("visibleSystemCalendarIds", TextUtils.join(",", calendarIds)).apply()
        }
        get() {
            // Stored as one comma-joined string under a single key that no calendar scopes.
            return getSharedPreferences().getString("visibleSystemCalendarIds", "")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        }

    var shouldUse24HourFormat: Boolean
        set(use24hrFormat) {
            getSharedPreferences().edit().putBoolean("use24HourFormat", use24hrFormat).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("use24HourFormat", false)
        }

    var shouldZoomCalendarView: Boolean
        set(useZoomView) {
            getSharedPreferences().edit().putBoolean("zoomCalendarView", useZoomView).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("zoomCalendarView", false)
        }

    var shouldUseDarkCalendarTheme: Boolean
        set(useDarkTheme) {
            getSharedPreferences().edit().putBoolean("useDarkCalendarTheme", useDarkTheme).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("useDarkCalendarTheme", false)
        }

    var shouldHideNeighboringMonths: Boolean
        set(hideNeighboringMonths) {
            getSharedPreferences().edit().putBoolean("shouldHideNeighboringMonths", hideNeighboringMonths).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("shouldHideNeighboringMonths", false)
        }

    var defaultTimeZone: String
        set(timezoneID) {
            getSharedPreferences().edit().putString("defaultTimeZone", timezoneID).apply()
        }
        get() {
            // On the first read, the device's current zone is written in. From then on, later
            // changes to the device zone do not change this value until the setter runs again.
            if (!getSharedPreferences().contains("defaultTimeZone")) {
                defaultTimeZone = DateTimeZone.getDefault().id
            }

            // The write just above has already updated the in-memory map, so this read returns the
            // stored id and the fallback is not used.
            return getSharedPreferences().getString("defaultTimeZone", DateTimeZone.getDefault().id) ?: ""
        }

    var deviceToken: String
        set(deviceToken) {
            getSharedPreferences().edit().putString("deviceToken", deviceToken).apply()
        }
        get() {
            return getSharedPreferences().getString("deviceToken", "") ?: ""
        }

    var lastAutomaticBackupDate: DateTime?
        set(date) {
            // Null removes the key, so the getter's empty-string check returns null again.
            if (date === null) {
                getSharedPreferences().edit().remove("lastAutomaticBackupDate").apply()
            } else {
                // Stored as formatted text in DateUtils.DATETIME_FORMAT_SQL; the getter must parse
                // with the same format.
                getSharedPreferences().edit().putString("lastAutomaticBackupDate", DateUtils.formatDate(date, DateUtils.DATETIME_FORMAT_SQL)).apply()
            }
        }
        get() {
            val string = getSharedPreferences().getString("lastAutomaticBackupDate", "")
            return if (string == "") null else DateUtils.parseDate(string, DateUtils.DATETIME_FORMAT_SQL)
        }

    fun setLocalPurchaseReceipts(receipts: List<LocalPurchaseReceipt>) {
        // Each receipt is first turned into a map, and the list of maps is serialized with Gson as
        // one JSON array.
        val saveReceipts = mutableListOf<HashMap<String, Any?>>()
        for (receipt in receipts) {
            saveReceipts.add(receipt.toHashMap())
        }

        val json = Serializer.createGson().toJson(saveReceipts)
        // commit() writes to disk before it returns. The other setters in this object use apply()
        // instead.
        getSharedPreferences().edit().putString("receiptsJson", json).commit()
    }

    fun getLocalPurchaseReceipts(): ArrayList<LocalPurchaseReceipt> {
        val list = ArrayList<LocalPurchaseReceipt>()
        // A missing key or an empty string yields an empty list, and no parsing is attempted.
        val jsonText = getSharedPreferences().getString("receiptsJson", "")
        if (jsonText != null && jsonText.isNotEmpty()) {
            val receiptsArray = Serializer.createGson().fromJson(jsonText, JsonArray::class.java)
            // Each array element must be a JSON object; Gson's asJsonObject throws for any other
            // element type.
            for (element in receiptsArray) {
                val jsonObject = element.asJsonObject
                list.add(LocalPurchaseReceipt.fromJson(jsonObject))

            }
        }

        return list
    }

    var installationDate: DateTime
        set(installDate) {
            // Uses commit(), so the first-read value below is on disk before the getter returns
            // it.
            getSharedPreferences().edit().putString("installationDate", DateUtils.formatDate(installDate, DateUtils.DATETIME_FORMAT_SQL)).commit()
        }
        get() {
            // Once stored, the parse result is forced non-null with !!, so a stored string that
            // fails to parse would throw here.
            if (getSharedPreferences().contains("installationDate")) {
                return DateUtils.parseDate(getSharedPreferences().getString("installationDate", ""), DateUtils.DATETIME_FORMAT_SQL)!!
            }

            // On the first read, the current time is saved, so every later read returns that same
            // moment.
            val installDate = DateTime()
            installationDate = installDate
            return installDate
        }

    var backupDirectory: String
        set(directory) {
            getSharedPreferences().edit().putString("backupDirectory", directory).apply()
        }
        get() {
            // Defaults to the external storage root when no directory has been saved.
            var result = getSharedPreferences().getString("backupDirectory", Environment.getExternalStorageDirectory().path)
            try {
                // If this check throws AccessControlException, the saved directory is replaced by
                // the external storage root for this read only. The stored value is left
                // unchanged.
                AccessController.checkPermission(FilePermission(result, "write"))
            } catch (e: AccessControlException) {
                result = Environment.getExternalStorageDirectory().path
            }

            return result ?: ""
        }

    var recentBackups: Set<String>
        set(backupFiles) {
            getSharedPreferences().edit().putStringSet("recentBackups", backupFiles).apply()
        }
        get() {
            // The getter's result is copied into a new set before any change, as addRecentBackup
            // does.
            return getSharedPreferences().getStringSet("recentBackups", mutableSetOf<String>()) ?: mutableSetOf<String>()
        }

    fun addRecentBackup(path: String) {
        // A new set is needed: the set returned by SharedPreferences must not be modified
        val backups = mutableSetOf<String>()
        backups.addAll(recentBackups)
        // Adding a path that is already present leaves the set unchanged, so no duplicates are
        // stored.
        backups.add(path)
        recentBackups = backups
    }

    var statPeriodicallyEndDatePreference: DateTime
        set(preference) {
            // Stored as epoch milliseconds.
            getSharedPreferences().edit().putLong("statPeriodicallyEndDatePreferenceDate", preference.millis).apply()
        }
        get() {
            val millis = getSharedPreferences().getLong("statPeriodicallyEndDatePreferenceDate", 0)
            // Both 0 and a missing key give the current time. Until the setter runs, the value
            // therefore moves forward on each read.
            return if (millis > 0L) DateTime(millis) else DateTime()
        }

    var statByEventEndDatePreference: DateTime
        set(preference) {
            getSharedPreferences().edit().putLong("statByEventEndDatePreferenceDate", preference.millis).apply()
        }
        get() {
            val millis = getSharedPreferences().getLong("statByEventEndDatePreferenceDate", 0)
            // Same rule as statPeriodicallyEndDatePreference: a missing key or a non-positive
            // value falls back to now.
            return if (millis > 0L) DateTime(millis) else DateTime()
        }

    /**
     * Widgets have their own preferences file
     */
    fun setWidgetCalendarId(appWidgetId: Int, calendarId: Long) {
        // The key embeds the widget id, so each widget has its own entry, for example
        // "widget-17-calendar".
        getSharedPreferences(WIDGET_PREFERENCES_NAME).edit().putLong("widget-$appWidgetId-calendar", calendarId).apply()
    }

    fun getWidgetCalendarId(appWidgetId: Int): Long {
        // Returns -1 when the widget has no calendar stored.
        return getSharedPreferences(WIDGET_PREFERENCES_NAME).getLong("widget-$appWidgetId-calendar", -1L)
    }

    var hasSeenFacebookDialog: Boolean
        set(hasSeen) {
            getSharedPreferences().edit().putBoolean("seenFacebookDialog", hasSeen).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("seenFacebookDialog", false)
        }

    var lastUsedEmail: String
        set(email) {
            getSharedPreferences().edit().putString("lastUsedEmail", email).apply()
        }
        get() {
            return getSharedPreferences().getString("lastUsedEmail", "") ?: ""
        }

    var cloudConnectData: String
        set(data) {
            getSharedPreferences().edit().putString("cloudConnectData", data).apply()
        }
        get() {
            return getSharedPreferences().getString("cloudConnectData", "") ?: ""
        }

    var cloudBillingData: String
        set(data) {
            getSharedPreferences().edit().putString("cloudBillingData", data).apply()
        }
        get() {
            return getSharedPreferences().getString("cloudBillingData", "") ?: ""
        }

    var hasAuthenticated: Boolean
        set(hasAuthenticated) {
            getSharedPreferences().edit().putBoolean("hasAuthenticated", hasAuthenticated).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("hasAuthenticated", false)
        }
    
    var hasSeenCloudConnectDialog: Boolean
        set(hasSeen) {
            getSharedPreferences().edit().putBoolean("seenCloudConnectDialog", hasSeen).apply()
        }
        get() {
            return getSharedPreferences().getBoolean("seenCloudConnectDialog", false)
        }

    var startDayOfWeek: Int
        set(startDayOfWeek) {
            getSharedPreferences().edit().putInt("startDayOfWeek", startDayOfWeek).apply()
        }
        get() {
            // Defaults to 0 when no value has been set.
            return getSharedPreferences().getInt("startDayOfWeek", 0)
        }

    var dateFormat: String
        set(format) {
            getSharedPreferences().edit().putString("dateFormat", format).apply()
        }
        get() {
            // Defaults to "mdy" when no format has been stored.
            return getSharedPreferences().getString("dateFormat", "mdy") ?: ""
        }

    var lastSystemCalendarUpdateDate: DateTime?
        set(date) {
            if (date == null) {
                getSharedPreferences().edit().remove("lastSystemCalendarUpdateDate").apply()
            } else {
                // Unlike lastAutomaticBackupDate, this date is stored as an RFC 3339 string.
                getSharedPreferences().edit().putString("lastSystemCalendarUpdateDate", DateUtils.toRFC3339String(date)).apply()
            }
        }
        get() {
            val dateStr = getSharedPreferences().getString("lastSystemCalendarUpdateDate", "")
            if (dateStr != null && dateStr.isNotEmpty()) {
                // A stored string that fails to parse is logged and treated as if no date were
                // stored.
                return try {
                    DateUtils.fromRFC3339String(dateStr)
                } catch (e: Exception) {
                    Timber.e(e, "Error parsing date")
                    null
                }
            }

            return null
        }

    fun getRecentlyUsedEventTypes(calendarEntity: CalendarEntity): List<Long> {
        // Each calendar keeps its own list, keyed by the entity id.
        val key = "recentlyUsedEventTypes-${calendarEntity.id}"

        // Ids are kept newest first. toLong() throws NumberFormatException on any non-numeric
        // entry.
        return getSharedPreferences().getString(key, "")?.split(",")?.filter { it.isNotEmpty() }?.map { it.toLong() } ?: emptyList()
    }

    fun addRecentlyUsedEventType(calendarEntity: CalendarEntity, eventTypeEntity: EventTypeEntity) {
        val key = "recentlyUsedEventTypes-${calendarEntity.id}"
        val eventTypeIds = getRecentlyUsedEventTypes(calendarEntity).toMutableList()
        // Removing and then inserting at index 0 moves an existing id to the front, so it is never
        // listed twice. The !! throws if the entity has no id.
        eventTypeIds.remove(eventTypeEntity.id!!)
        eventTypeIds.add(0, eventTypeEntity.id!!)
        // Keeps at most three ids. The list is never empty after the insert, so the slice range is
        // always valid. For example, "5,9,2" plus 9 gives "9,5,2"; then adding 4 gives [4,9,5,2],
        // which is cut to "4,9,5".
        getSharedPreferences().edit()
                .putString(key, TextUtils.join(",", eventTypeIds.slice(0..Math.min(eventTypeIds.size - 1, 2)).map { it.toString() }))
                .apply()
    }

    var fcmToken: String
        set(token) {
            getSharedPreferences().edit().putString("fcmToken", token).apply()
        }
        get() {
            return getSharedPreferences().getString("fcmToken", "") ?: ""
        }

    fun getHasShownCoachMarks(screenName: String): Boolean {
        // Each screen name gets its own flag, and an unseen screen reads false.
        val key = "hasShownCoachMarks-$screenName"
        return getSharedPreferences().getBoolean(key, false)
    }

    fun setHasShownCoachMarks(screenName: String, shown: Boolean) {
        val key = "hasShownCoachMarks-$screenName"
        getSharedPreferences().edit().putBoolean(key, shown).apply()
    }
}
