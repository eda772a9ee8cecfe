/*
 * Stateless helpers shared across the app, grouped in one singleton object: color and hex
 * conversion, date parsing, Android dialog builders, routing for new-event creation, colored stat
 * text, OkHttp client and request builders, and Gson readers and writers that tolerate missing or
 * null values. The object keeps no mutable state of its own. The color getters and the request
 * builder read the application context, preferences, billing and cloud-connect singletons each
 * time they are called, so those must be ready before use. getSafeJsonValue and putSafeJson are
 * mirrors: every DateTime or enum written by one can be matched back by the other.
 */
package com.ixvaza.firehousescheduler.common

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.CalendarContract
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.EventEditActivity
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotals
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.File
import java.lang.reflect.Type
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.text.Charsets
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.joda.time.DateTime
import timber.log.Timber

object Util {
    /**
     * %08X prints all four bytes including alpha, so opaque red 0xFFFF0000 becomes "#FFFF0000". A
     * negative Int prints as its unsigned two's-complement bits, not with a minus sign.
     */
    fun hexStringFromColor(color: Int): String? {
        try {
            return String.format("#%08X", color)
        } catch (e: Exception) {
            return null
        }
    }

    fun hexStringToColor(hexString: String?): Int? {
        if (hexString == null) return null
        try {
            // All leading '#' characters are stripped and exactly one is added back, so "FF0000",
            // "#FF0000" and "##FF0000" parse alike. A malformed value makes parseColor throw,
            // which turns into null.
            return Color.parseColor("#${hexString.trimStart('#')}")
        }
        catch (e: Exception) {
            return null
        }
    }

    /**
     * Only JsonSyntaxException is caught, logged at info level and turned into null. Any other
     * exception from Gson reaches the caller.
     */
    fun <K> dictionaryFromJson(json: String): HashMap<String, K>? {
        try {
            val type = object : TypeToken<HashMap<String, K>>() { }.type
            return Serializer.createGson().fromJson(json, type)
        }
        catch (e: JsonSyntaxException) {
            Timber.i(e)
            return null
        }
    }

    fun dateFromString(dateString: String): Date? {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. It is
        // lenient by default, so an out-of-range day rolls over instead of failing, and text after
        // a matching prefix is ignored.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        try {
            return dateFormat.parse(dateString)
        }
        catch (e: ParseException) {
            return null
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller owns the returned instance and
     * must dismiss it.
     */
    fun showProgressDialog(context: Context, title: String? = null, message: String? = null): ProgressDialog {
        val dialog = ProgressDialog(context)
        if (title != null) {
            dialog.setTitle(title)
        }
        if (message != null) {
            dialog.setMessage(message)
        }
        dialog.setCancelable(false)
        dialog.isIndeterminate = true
        dialog.show()
        return dialog
    }

    /**
     * The Cancel button has a null listener and only closes the dialog. onDismiss runs on every
     * close, so pressing OK fires onOK and then onDismiss.
     */
    fun showAlert(context: Context, title: String, message: String, withCancelBtn: Boolean = false, onOK: (DialogInterface, Int) -> Unit = { _,_ -> }, onDismiss: () -> Unit = { }) {
        val builder = AlertDialog
            .Builder(context)
            .setTitle(title)
            .setMessage(message)

        if (withCancelBtn) {
            builder.setNeutralButton("Cancel", null)
        }
        builder.setPositiveButton("OK") { dialog, which -> onOK(dialog, which) }
        builder.setOnDismissListener { onDismiss() }
        builder.show()
    }

    /**
     * No dismiss or cancel listener is set, so closing with Back runs neither onYes nor onNo.
     */
    fun showConfirmation(context: Context, title: String, message: String, onYes: (DialogInterface, Int) -> Unit = { _,_ -> }, onNo: (DialogInterface, Int) -> Unit = {_,_ -> }, positiveButtonText: String = "Yes", negativeButtonText: String = "No") {
        val builder = AlertDialog
                .Builder(context)
                .setTitle(title)
                .setMessage(message)
        builder.setPositiveButton(positiveButtonText) { dialog, which -> onYes(dialog, which) }
        builder.setNegativeButton(negativeButtonText) { dialog, which -> onNo(dialog, which) }
        builder.show()
    }

    fun showListDialog(context: Context, title: String, choices: List<ListDialogChoice>, onSelected: (ListDialogChoice) -> Unit, onDismiss: (DialogInterface) -> Unit = { _ -> }) {
        val builder = AlertDialog
                .Builder(context)
                .setTitle(title)
                .setOnDismissListener { dialog -> onDismiss(dialog) }

        // Labels are built in the same order as choices, so the clicked index maps straight back
        // to choices[which]. Picking an item also closes the dialog, which fires onDismiss after
        // onSelected.
        builder.setItems(choices.map { it.text }.toTypedArray()) { _, which -> onSelected(choices[which]) }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * With both a scheduler calendar and visible device calendars, the user picks one: index 0
     * opens the scheduler editor and index 1 opens the device editor. With only one kind
     * available, that editor opens directly. With neither, an error alert is shown. startDate
     * defaults to the current time.
     */
    fun presentEditEventActivity(context: Context, startDate: DateTime = DateTime()) {
        val visibleDeviceCalendars = CalendarService.sharedInstance.getVisibleDeviceCalendars(context)
        val sparkCalendar = CalendarService.sharedInstance.activeSchedulerCalendar

        // Present activity to create a new event
        if (sparkCalendar != null && visibleDeviceCalendars.isNotEmpty()) {
            AlertDialog
                    .Builder(context)
                    .setTitle("Which calendar would you like to add an event to?")
                    .setItems(arrayOf("Spark Event", "Device Calendar Event"))
                    { _, which ->
                        when (which) {
                            0 -> showSchedulerEventActivity(context, startDate)
                            1 -> showAddDeviceEventActivity(startDate, context)
                        }
                    }.setNeutralButton("Cancel", null)
                    .show()
        }
        else if (sparkCalendar != null) {
            showSchedulerEventActivity(context, startDate)
        }
        else if (visibleDeviceCalendars.isNotEmpty()) {
            showAddDeviceEventActivity(startDate, context)
        }
        else {
            // No active calendars are set up
            showAlert(context, "Error", "You have not set up an active calendar")
        }
    }

    /**
     * Hands off to the system calendar editor with a fixed one-hour span starting at time.
     */
    private fun showAddDeviceEventActivity(time: DateTime, context: Context) {
        val intent = Intent(Intent.ACTION_EDIT)
        intent.data = CalendarContract.Events.CONTENT_URI
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.millis)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.plusHours(1).millis)
        context.startActivity(intent)
    }

    private fun showSchedulerEventActivity(context: Context, time: DateTime) {
        val intent = Intent(context, EventEditActivity::class.java)
        // The DateTime travels as a Serializable extra, so the receiving activity must read it
        // back under the key "defaultStartDate".
        intent.putExtra("defaultStartDate", time)
        context.startActivity(intent)
    }

    /**
     * Scales by screen density and then truncates: 10 dp at density 2.625 gives 26.25, which
     * becomes 26 px.
     */
    fun px(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }

    /**
     * Each access resolves the color again from the application context. Nothing is cached.
     */
    val positiveTextColor: Int get() = ContextCompat.getColor(FirehouseSchedulerApplication.appContext, R.color.favorite)
    val negativeTextColor: Int get() = ContextCompat.getColor(FirehouseSchedulerApplication.appContext, R.color.danger)
    val neutralTextColor: Int get() = ContextCompat.getColor(FirehouseSchedulerApplication.appContext, R.color.medium)

    /**
     * Fixed English names with January at index 0, whatever the device locale.
     */
    fun getGregorianMonths(): List<String> {
        return listOf("January","February","March","April","May","June","July","August","September", "October", "November", "December")
    }

    /**
     * With totalsOnly, the input shows one total and the second slot is null. Otherwise it shows
     * the earned and used descriptions as a pair.
     */
    fun assignInfoInputValueForEventType(input: InfoInput, eventType: EventTypeEntity, value: EventTotals, totalsOnly: Boolean = true) {
        if (totalsOnly) {
            input.initialValue = Pair(value.getSpannableHoursTotalDescription(true, eventType.statsUnit), null)
        }
        else {
            input.initialValue = Pair(
                    value.getSpannableHoursEarnedDescription(true, eventType.statsUnit),
                    value.getSpannableHoursUsedDescription(true, eventType.statsUnit))
        }
    }


    fun getPositiveSpannableText(text: String): Spanned {
        val spannable = SpannableString(text)
        // The span covers the whole string. Being exclusive at both ends, it does not color text
        // inserted later at either edge.
        spannable.setSpan(ForegroundColorSpan(positiveTextColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun getNegativeSpannableText(text: String): Spanned {
        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(negativeTextColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun getSpannableStatValue(hours: Double, statUnit: EventTypeEntity.StatUnit, zeroIsNegative: Boolean=false, hideSign: Boolean=false): Spanned {
        // Zero counts as positive unless zeroIsNegative is set. For example, hours -36 with unit
        // Days gives sign "-", then abs(-36/24) = 1.5, which formats as "- 1.50" in the negative
        // color. With hideSign set, the result is "1.50" in the same color.
        val sign = if (hours > 0 || (hours == 0.0 && !zeroIsNegative)) "+" else "-"
        // String.format follows the default locale, so the decimal separator may be a comma.
        val hoursText = String.format("%s%.2f", if (hideSign) "" else "$sign ", abs(if (statUnit == EventTypeEntity.StatUnit.Days) hours/24.0 else hours))
        return when (sign) {
            "+" -> Util.getPositiveSpannableText(hoursText)
            else -> Util.getNegativeSpannableText(hoursText)
        }
    }

    /**
     * Builds a fresh File from db().databasePath on every read.
     */
    val databasePath: File get() = File(db().databasePath)

    /**
     * True only for an event that spans days, ends on viewDate's day, and ends at an hour of 8 or
     * less. An event from the previous evening ending at 07:00 or 08:59 is hidden, while one
     * ending at 09:00 is not. Joda DateTime equality also compares the time zone, so all three
     * values must share one.
     */
    fun shouldHideEventFromDay(eventStartDate: DateTime, eventEndDate: DateTime, viewDate: DateTime): Boolean {
        return eventStartDate.withTimeAtStartOfDay() != eventEndDate.withTimeAtStartOfDay()
                && eventEndDate.withTimeAtStartOfDay() == viewDate.withTimeAtStartOfDay()
                && eventEndDate.hourOfDay <= 8
    }

    /**
     * Uses the same hour rule: true when the event ends on the day after viewDate, at hour 8 or
     * earlier.
     */
    fun showEndTimeOnDate(eventEndDate: DateTime, viewDate: DateTime): Boolean {
        return viewDate.withTimeAtStartOfDay().plusDays(1) == eventEndDate.withTimeAtStartOfDay()
                && eventEndDate.hourOfDay <= 8
    }

    val isExternalStorageWritable: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            // Only a read-write mount counts. A read-only mount or missing media returns false.
            return Environment.MEDIA_MOUNTED == state
        }

    fun makeApiUrl(action: String): String {
        // appendEncodedPath does not escape action, so the caller must pass an already-encoded
        // path.
        return Uri.parse(Config.API_URL).buildUpon().appendEncodedPath(action).toString()
    }

    /**
     * Returns the builder rather than a client, so callers can add settings before build(); each
     * of the three timeouts is 30 seconds.
     */
    fun createDefaultHttpClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
    }

    fun createDefaultHttpRequestBuilder(): Request.Builder {
        // Every header value is read at call time from billing, preferences and services, so the
        // builder reflects the current token and installation state.
        val builder = Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("X-INSTALLATION-DATE", DateUtils.formatSystemDateTime(BillingManager.INSTANCE.billingAdapter.installationDate))
                .addHeader("X-DEVICE-TYPE", "android")
                .addHeader("X-FCM-TOKEN", UserPreferences.fcmToken)
                .addHeader("X-DEVICE-TOKEN", UserPreferences.deviceToken)

        // The auth key is sent only while cloud connect is enabled and is read from the current
        // user at that moment.
        if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
            builder.addHeader("X-AUTH-KEY", CloudConnectService.INSTANCE.user.authToken)
        }

        return builder
    }

    fun createDefaultFormBodyBuilder(): FormBody.Builder {
        return FormBody.Builder()
    }

    fun createDefaultMultipartBodyBuilder(): MultipartBody.Builder {
        return MultipartBody.Builder()
    }

    fun fromHtml(html: String): Spanned {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * A JSON null returns null before any type check, even for an unsupported type. Primitive and
     * boxed Class objects are both accepted because Kotlin reports a nullable or generic Int as
     * Integer, not int. An enum value with no match gives null rather than throwing. A value of
     * the wrong shape throws from Gson.
     */
    fun getSafeJsonValue(el: JsonElement, type: Type): Any? {
        if (el.isJsonNull) {
            return null
        }
        if (type == Int::class.java || type == Int::class.javaObjectType) { return el.asInt }
        if (type == Boolean::class.java || type == Boolean::class.javaObjectType) { return el.asBoolean }
        if (type == String::class.java) { return el.asString }
        if (type == Double::class.java || type == Double::class.javaObjectType) { return el.asDouble }
        if (type == Float::class.java || type == Float::class.javaObjectType) { return el.asFloat }
        if (type == Double::class.java || type == Double::class.javaObjectType) { return el.asDouble }
        if (type == DateTime::class.java) { return DateUtils.fromRFC3339String(el.asString) }
        if (type == EventTypeEntity.AccrualPeriod::class.java) {
            return EventTypeEntity.AccrualPeriod.values().find { it.value == el.asString }
        }
        if (type == EventTypeEntity.AccrualVariant::class.java) {
            return EventTypeEntity.AccrualVariant.values().find { it.value == el.asInt }
        }
        if (type == EventTypeEntity.StatUnit::class.java) {
            return EventTypeEntity.StatUnit.values().find { it.value == el.asString }
        }
        // Any requested type not handled above fails loudly.
        throw RuntimeException("Invalid value type (${type})");
    }

    fun getSafeJsonValue(obj: JsonObject?, key: String, type: Type): Any? {
        // A null object or a missing key gives null. Otherwise the typed conversion above decides
        // the result.
        if (obj != null && obj.has(key)) {
            return getSafeJsonValue(obj.get(key), type)
        }
        return null
    }

    fun putSafeJson(obj: JsonObject, key: String, value: Any?) {
        // null is checked first so it is written as an explicit JSON null. DateTime goes out as an
        // RFC 3339 string and each enum as its value field, which is the form getSafeJsonValue
        // reads back. Number covers Int, Long, Double and Float alike.
        when (value) {
            null -> obj.add(key, JsonNull.INSTANCE)
            is Boolean -> obj.addProperty(key, value)
            is String -> obj.addProperty(key, value)
            is Number -> obj.addProperty(key, value)
            is DateTime -> obj.addProperty(key, DateUtils.toRFC3339String(value))
            is EventTypeEntity.AccrualPeriod -> obj.addProperty(key, value.value)
            is EventTypeEntity.AccrualVariant -> obj.addProperty(key, value.value)
            is EventTypeEntity.StatUnit -> obj.addProperty(key, value.value)
            is JsonElement -> obj.add(key, value)
            else -> throw RuntimeException("Invalid value type (${value::class})");
        }
    }

    fun getSafeJsonString(obj: JsonObject?, key: String): String? {
        // A missing key and an explicit JSON null both give null, while a non-primitive value
        // throws from Gson. The Int, Double and DateTime variants below need a non-null object,
        // unlike this one and the Long variant.
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asString
        }
        return null
    }

    fun getSafeJsonLong(obj: JsonObject?, key: String): Long? {
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asLong
        }
        return null
    }

    fun getSafeJsonInt(obj: JsonObject, key: String): Int? {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asInt
        }
        return null
    }

    fun getSafeJsonDouble(obj: JsonObject, key: String): Double? {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asDouble
        }
        return null
    }

    fun getSafeJsonDateTime(obj: JsonObject, key: String): DateTime? {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return DateUtils.fromRFC3339String(obj.get(key).asString)
        }
        return null
    }

    fun getSafeJsonSystemDateTime(obj: JsonObject, key: String): DateTime? {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return DateUtils.parseSystemDateTime(obj.get(key).asString)
        }
        return null
    }

    /**
     * This is the one reader that returns a caller default instead of null for a missing or
     * JSON-null key.
     */
    fun getSafeJsonBoolean(obj: JsonObject, key: String, defaultValue: Boolean): Boolean {
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asBoolean
        }
        return defaultValue
    }

    fun getSafeJsonObject(obj: JsonObject?, key: String): JsonObject? {
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull) {
            // asJsonObject throws IllegalStateException if the value is present but not an object.
            return obj.get(key).asJsonObject
        }
        return null
    }

    fun getSafeJsonArray(obj: JsonObject?, key: String): JsonArray? {
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull) {
            return obj.get(key).asJsonArray
        }
        return null
    }

    /**
     * A 422 body must be an object whose every value is an array of objects with a "message"
     * string. For example, {"email":[{"message":"a"}],"name":[{"message":"b"}]} shows "a\nb". Any
     * other shape throws and falls back to the generic alert, as does any non-422 status.
     */
    fun handleApiError(context: Context, response: Response, responseBody: String) {
        try {
            val errorBody = JsonParser().parse(responseBody).asJsonObject
            if (response.code == 422) {
                showAlert(
                        context,
                        "Validation Error",
                        errorBody.entrySet()
                                .map { it.value }
                                .flatMap { it.asJsonArray.map { it.asJsonObject["message"].asString } }
                                .joinToString("\n")
                )
            }
            else {
                Util.showAlert(context, "Error", "There was an error communicating with the server")
            }
        }
        catch (e: Exception) {
            Util.showAlert(context, "Error", "There was an error communicating with the server")
        }
    }

    fun isValidEmail(target: CharSequence?): Boolean {
        // Null and empty input fail without a regex run. Anything else must match the platform
        // email pattern in full.
        return if (target == null || TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * Serializing to text and parsing back yields a separate tree. Any failure is logged and
     * returns null.
     */
    fun <T : JsonElement> deepCopyJson(json: JsonElement, type: Class<T>): T? {
        try {
            val gson = Gson()
            return gson.fromJson<T>(gson.toJson(json, type), type)
        } catch (e: Exception) {
            Timber.e(e, "Error deep copying json")
            return null
        }
    }

    /**
     * Hashes the UTF-8 bytes of str into a 40-character lowercase hex string.
     */
    fun sha1(str: String): String {
        val md: MessageDigest
        try {
            md = MessageDigest.getInstance("SHA-1")
            val sha1hash: ByteArray
            md.update(str.toByteArray(Charsets.UTF_8))
            sha1hash = md.digest()
            val hexString = StringBuffer()
            for (element in sha1hash) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "FF" instead of a
                // longer negative form.
                hexString.append(String.format("%02X", 0xFF and element.toInt()))
            }
            return hexString.toString().toLowerCase()
        } catch (e: Exception) {
            // Failures, such as a missing SHA-1 provider, are rethrown unchecked and never return
            // a partial string.
            throw RuntimeException(e)
        }

    }

    fun textColorForBackgroundColor(backgroundColor: Int): Int {
        val r = Color.red(backgroundColor)
        val g = Color.green(backgroundColor)
        val b = Color.blue(backgroundColor)
        // Weighted luminance from 0 to 1 computed on the raw channels, with alpha ignored. Yellow
        // (255,255,0) gives about 0.93, so the text is black. Blue (0,0,255) gives 0.0722, so the
        // text is white.
        val luminance = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255
        return if (luminance > 0.5) {
            Color.BLACK
        } else Color.WHITE
    }
}
