/*
 * Shows the app's settings menu as a preference fragment inside this activity, and sends
 * account-deletion requests. MenuFragment loads its preferences from XML and points VIEW intents
 * at the running package. It removes entries based on legacy data and sign-in state. In onResume
 * it ties switches and lists to UserPreferences and posts CalendarUpdated after each change. The
 * delete flow first asks for confirmation. It then zips the databases and shared-preference XML
 * files into a temp file on a background thread and posts them as a multipart form to the support
 * endpoint. Finally it reports the result on the UI thread and deletes the temp file.
 */
package com.ixvaza.firehousescheduler.activities

import MelriNix.data.Database
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.Serializer
import com.ixvaza.firehousescheduler.databinding.ActivityMenuBinding
import com.ixvaza.firehousescheduler.events.CalendarUpdated
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import timber.log.Timber

/**
 * Hosts MenuFragment and is the activity the fragment casts its host to when the delete_account
 * preference is tapped.
 */
class MenuActivity : BaseActivity() {

    /**
     * Set in onCreate; being lateinit, any access before onCreate throws.
     */
    private lateinit var binding: ActivityMenuBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Menu"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Replace, not add, so the container ends up holding exactly one MenuFragment even when
        // the fragment manager has restored one from an earlier instance.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, MenuFragment()).commit()
    }

    /**
     * Called from the fragment's delete_account click. Nothing is sent until the user picks the
     * negative button labelled 'Delete Account'; Cancel only closes the dialog.
     */
    fun startDeleteAccountRequest() {
        val activity = this
        AlertDialog
            .Builder(activity)
            .setTitle("Are you sure you want to delete your account?")
            .setMessage("By selecting 'Delete Account' a request will be sent to our support team")
            .setNegativeButton("Delete Account") { dialog, id -> activity.sendDeleteAccountRequest() }
            .setNeutralButton("Cancel") { dialog, id -> }
            .show()
    }

    private fun sendDeleteAccountRequest() {
        val activity = this
        // Created and shown on the UI thread before the background work starts; it can't be
        // cancelled, so it stays up until the success or error branch dismisses it.
        val progressDialog = ProgressDialog(activity).apply {
            setTitle("Processing Request")
            setCancelable(false)
            show()
        }

        // Read on the calling thread before the task starts; its email fills both the name and
        // email form fields.
        val user = CloudConnectService.INSTANCE.user
        // File and network work runs on the thread-pool executor so the main thread isn't blocked;
        // the UI is touched only through runOnUiThread.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                // Declared outside the try so the finally block can delete it whether zipping and
                // uploading succeed or throw.
                var tempFile: File? = null
                try {
                    // Bundle the databases and preference files into a zip that is sent with the request
                    val mainDbFile = Util.databasePath
                    // The current millis is part of the prefix, and createTempFile adds its own
                    // unique part to the name.
                    tempFile = File.createTempFile("zip_tmp_" + DateTime().millis, ".tmp")
                    val fileOutputStream = FileOutputStream(tempFile)
                    val bufferedOutputStream = BufferedOutputStream(fileOutputStream)
                    val zipOutputStream = ZipOutputStream(bufferedOutputStream)
                    // The main database goes in at the zip root under its plain file name.
                    val mainDbZipEntry = ZipEntry(mainDbFile.name)
                    zipOutputStream.putNextEntry(mainDbZipEntry)
                    zipOutputStream.write(mainDbFile.readBytes())

                    // A second root entry, the legacy FireDatabase file, is added only when
                    // Database.hasLegacyDatabase reports true.
                    if (Database.hasLegacyDatabase(activity)) {
                        val legacyFile = applicationContext.getDatabasePath("FireDatabase")
                        val databaseZipEntry = ZipEntry(legacyFile.name)
                        zipOutputStream.putNextEntry(databaseZipEntry)
                        zipOutputStream.write(legacyFile.readBytes())
                    }

                    val preferencesRoot = "/data/data/${applicationContext.packageName}/shared_prefs/"
                    // If listing fails, for example listFiles returns null and the !! throws, the
                    // error is logged and the upload goes on without any prefs entries.
                    try {
                        File(preferencesRoot).listFiles()!!.forEach {
                            // Each file has its own try, so one unreadable file is logged and
                            // skipped without losing the rest. Only regular files ending in .xml,
                            // in any case such as "Settings.XML", go into a prefs/ folder.
                            try {
                                if (it.isFile && it.name.toLowerCase().endsWith(".xml")) {
                                    val fileZipEntry = ZipEntry("prefs/${it.name}")
                                    zipOutputStream.putNextEntry(fileZipEntry)
                                    zipOutputStream.write(it.readBytes())
                                }
                            } catch (e: Exception) {
                                Timber.e(e, "Error reading preferences file")
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Error getting preferences")
                    }

                    zipOutputStream.closeEntry()
                    // Closing writes the zip's central directory and flushes the buffered streams.
                    // It must come before tempFile is handed to RequestBody, or the uploaded
                    // archive would be incomplete.
                    zipOutputStream.close()

                    val requestBodyBuilder = MultipartBody.Builder()
                    requestBodyBuilder.setType(MultipartBody.FORM)
                    requestBodyBuilder.addFormDataPart("device_type", "android")
                    requestBodyBuilder.addFormDataPart("device_token", UserPreferences.deviceToken)
                    requestBodyBuilder.addFormDataPart("name", user.email)
                    requestBodyBuilder.addFormDataPart("email", user.email)
                    requestBodyBuilder.addFormDataPart("notes", "DELETE ACCOUNT")
                    // The attachment is named support_data_<timestamp>.zip, and its body reads
                    // from tempFile. That is why deletion waits for the finally block, after the
                    // call has executed.
                    requestBodyBuilder.addFormDataPart(
                        "support_data_file",
                        "support_data_" + DateTime().toString("YMMddhhmmss") + ".zip",
                        RequestBody.create(
                            "application/zip".toMediaTypeOrNull(),
                            tempFile!!
                        )
                    )

                    // Alongside the zip, a JSON form field carries the default shared-preferences
                    // map and device build details, serialized with Serializer's Gson.
                    val supportData = hashMapOf<String, Any?>()
                    supportData["localPreferences"] = UserPreferences.getSharedPreferences().all

                    val deviceInfo = hashMapOf<String, Any?>()
                    deviceInfo["android_version"] = Build.VERSION.RELEASE
                    deviceInfo["model"] = Build.MODEL
                    deviceInfo["brand"] = Build.BRAND
                    deviceInfo["device"] = Build.DEVICE
                    deviceInfo["manufacturer"] = Build.MANUFACTURER
                    deviceInfo["product"] = Build.PRODUCT
                    deviceInfo["bootloader"] = Build.BOOTLOADER
                    deviceInfo["app_version_name"] = ""
                    deviceInfo["app_version_code"] = -1
                    supportData["deviceInfo"] = deviceInfo

                    val json = Serializer.createGson().toJson(supportData)
                    requestBodyBuilder.addFormDataPart("support_data", json)

                    val requestBody = requestBodyBuilder.build()

                    // The URL is Config.API_URL with the path segment submit_support_request
                    // appended by Uri.Builder, which encodes the segment.
                    val request = Util.createDefaultHttpRequestBuilder()
                        .url(
                            Uri.parse(Config.API_URL)
                                .buildUpon()
                                .appendPath("submit_support_request")
                                .toString()
                        )
                        .post(requestBody)
                        .build()

                    val client = Util.createDefaultHttpClientBuilder().build()
                    // execute() blocks until the response arrives, which is acceptable only
                    // because this runs off the main thread.
                    val response = client.newCall(request).execute()
                    // On a non-2xx status, the response body text becomes the exception message
                    // and control jumps to the catch branch's error alert. On success the response
                    // is closed to release the connection.
                    if (!response.isSuccessful) {
                        throw RuntimeException(response.body!!.string())
                    } else {
                        response.close()
                    }

                    // On success the progress dialog is dismissed and a confirmation is shown;
                    // pressing OK finishes the activity.
                    activity.runOnUiThread {
                        progressDialog.dismiss()
                        Util.showAlert(
                            activity,
                            "Confirmation",
                            "Your Delete Account Request Has Been Submitted",
                            false,
                            onOK = { dialog, which -> activity.finish() })
                    }
                } catch (e: Exception) {
                    // Any exception from zipping, building the request or the network call ends
                    // here. The activity stays open so the user can try again.
                    activity.runOnUiThread {
                        progressDialog.dismiss()
                        Util.showAlert(
                            activity,
                            "Error",
                            "There was an error submitting your delete account request request, please try again later"
                        )
                        e.printStackTrace()
                    }
                } finally {
                    tempFile?.delete()
                }
                return null
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Settings screen built from R.xml.pref_menu. Its values live in UserPreferences rather than
     * being read back from the preference widgets.
     */
    class MenuFragment : PreferenceFragmentCompat() {

        /**
         * Resolved once when the fragment is constructed, through app(); it is the target package
         * for rewritten intents.
         */
        private val packageName = app().packageName!!

        // Points VIEW intents that target the base package at this build's package instead
        private fun fixPreferencePackageName(pref: Preference) {
            // Categories and screens are containers, so the method recurses into their children;
            // only leaf preferences have their intents checked.
            if (pref is PreferenceCategory) {
                for (i in 0 until pref.getPreferenceCount()) {
                    val child = pref.getPreference(i)
                    fixPreferencePackageName(child)
                }
            } else if (pref is PreferenceScreen) {
                for (i in 0 until pref.getPreferenceCount()) {
                    val child = pref.getPreference(i)
                    fixPreferencePackageName(child)
                }
            } else {
                val intent = pref.intent
                // Only VIEW intents whose explicit component sits in the base package are changed.
                // The class name is kept and only the package is swapped, so <base package>/X
                // becomes <packageName>/X.
                if (intent != null && intent.action == "android.intent.action.VIEW") {
                    if (intent.component?.packageName == "com.ixvaza.firehousescheduler") {
                        intent.setPackage(packageName)
                        intent.component = ComponentName(packageName, intent.component!!.className)
                    }
                }
            }
        }

        /**
         * The XML is loaded here instead of in onCreatePreferences. Order matters: load first,
         * then fix the intents, then prune entries, since pruning needs the loaded tree.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_menu)

            fixPreferencePackageName(preferenceScreen)

            // import_old_data is removed unless a legacy database exists. Both misc_section and
            // import_old_data must exist in pref_menu, or the !! throws.
            if (!Database.hasLegacyDatabase(activity)) {
                val category = findPreference<Preference>("misc_section")!! as PreferenceCategory
                val importOldData = findPreference<Preference>("import_old_data")!!
                category.removePreference(importOldData)
            }

            // need_help opens SupportTicketActivity; returning true marks the click as handled.
            findPreference<PreferenceCategory>("misc_section")
                ?.findPreference<Preference>("need_help")
                ?.let {
                    it.setOnPreferenceClickListener { preference ->
                        startActivity(Intent(activity, SupportTicketActivity::class.java))
                        true
                    }
                }
        }

        /**
         * Left empty because preferences are already added in onCreate.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Do nothing
        }

        /**
         * Runs on every resume, so summaries pick up values changed elsewhere and listeners are
         * attached again each time.
         */
        override fun onResume() {
            super.onResume()

            // backups is removed once the user has authenticated. The null check makes later
            // resumes a no-op after the first removal.
            if (UserPreferences.hasAuthenticated && findPreference<Preference>("backups") != null) {
                findPreference<PreferenceCategory>("application_settings_section")
                    ?.let {
                        val backupsPreference = findPreference<Preference>("backups")!!
                        it.removePreference(backupsPreference)
                    }
            }

            findPreference<PreferenceCategory>("account_section")
                ?.let {
                    // The cast assumes the host is MenuActivity; any other host would throw
                    // ClassCastException on tap.
                    it.findPreference<Preference>("delete_account")?.setOnPreferenceClickListener { preference ->
                        (requireActivity() as MenuActivity).startDeleteAccountRequest()
                        true
                    }
                }

            findPreference<Preference>("timezone")
                ?.let {
                    it.summary = UserPreferences.defaultTimeZone
                }

            findPreference<SwitchPreference>("use_24_hour_time")
                ?.let {
                    it.isChecked = UserPreferences.shouldUse24HourFormat
                    // Each switch below follows the same pattern. Its state is read from
                    // UserPreferences, and a change writes back and posts CalendarUpdated with the
                    // active calendar. Returning true lets the widget accept the new value.
                    it.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { _, newValue ->
                            UserPreferences.shouldUse24HourFormat = newValue as Boolean
                            EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))
                            true
                        }
                }

            findPreference<SwitchPreference>("zoom_calendar_view")
                ?.let {
                    it.isChecked = UserPreferences.shouldZoomCalendarView
                    it.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { _, newValue ->
                            UserPreferences.shouldZoomCalendarView = newValue as Boolean
                            EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))
                            true
                        }
                }

            findPreference<SwitchPreference>("dark_calendar_theme")
                ?.let {
                    it.isChecked = UserPreferences.shouldUseDarkCalendarTheme
                    it.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { _, newValue ->
                            UserPreferences.shouldUseDarkCalendarTheme = newValue as Boolean
                            EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))
                            true
                        }
                }

            findPreference<SwitchPreference>("show_neighboring_months")
                ?.let {
                    // The switch shows the opposite of the stored flag, so turning the switch on
                    // stores shouldHideNeighboringMonths = false.
                    it.isChecked = !UserPreferences.shouldHideNeighboringMonths
                    it.onPreferenceChangeListener =
                        Preference.OnPreferenceChangeListener { _, newValue ->
                            UserPreferences.shouldHideNeighboringMonths = !(newValue as Boolean)
                            EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))
                            true
                        }
                }

            findPreference<ListPreference>("start_day_of_week")
                ?.let {
                    // The stored value is an Int while the list works with strings, so it is
                    // converted both ways; the initial summary is the label matching the current
                    // value.
                    it.value = UserPreferences.startDayOfWeek.toString()
                    it.summary = it.entry
                    it.setOnPreferenceChangeListener { preference, newValue ->
                        UserPreferences.startDayOfWeek = newValue.toString().toInt()
                        EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))

                        it.let {
                            val entries = resources!!.getStringArray(R.array.start_day_of_week_labels)
                            val values = resources!!.getStringArray(R.array.start_day_of_week_values)
                            // The summary is found by the new value's position in the values
                            // array, then read from the labels array at that position. For
                            // example, the third value maps to the third label. Both arrays must
                            // line up, and newValue must be in the values array, or the -1 index
                            // throws.
                            it.summary = entries[values.indexOf(newValue)]
                        }

                        true
                    }
                }

            findPreference<ListPreference>("date_format")
                ?.let {
                    // Stored as a string, so no conversion is needed; the summary follows the same
                    // position lookup as start_day_of_week.
                    it.value = UserPreferences.dateFormat
                    it.summary = it.entry
                    it.setOnPreferenceChangeListener { preference, newValue ->
                        UserPreferences.dateFormat = newValue.toString()
                        EventBusService.sharedInstance.eventBus.post(CalendarUpdated(CalendarService.sharedInstance.activeSchedulerCalendar))

                        it.let {
                            val entries = resources!!.getStringArray(R.array.date_format_labels)
                            val values = resources!!.getStringArray(R.array.date_format_values)
                            it.summary = entries[values.indexOf(newValue)]
                        }

                        true
                    }
                }

            // The footer summary is fixed text set on each resume.
            findPreference<Preference>("footer_version_text")
                ?.let {
                    it.summary = "Spark v4.2.8 (build 452)"
                }
        }
    }

}
