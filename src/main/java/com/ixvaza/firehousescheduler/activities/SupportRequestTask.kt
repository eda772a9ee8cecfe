/*
 * Packs the app's database files and preference XML files into a temporary zip and uploads it with
 * the support form to the API. The upload runs on a background thread. The multipart form carries
 * the user's name, email and notes, which are read from the activity's form by tag. It also
 * carries the zip and a JSON blob of the stored preferences plus device info. The caller must show
 * the progress dialog before starting the task, and the task dismisses it on both success and
 * failure. The temporary zip is deleted in every case.
 */
package com.ixvaza.firehousescheduler.activities

import MelriNix.data.Database
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.Serializer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.joda.time.DateTime
import timber.log.Timber

internal class SupportRequestTask(
    private val activity: SupportTicketActivity,
    private val dialog: ProgressDialog
) :
    AsyncTask<Void, Void, Void>() {


    /**
     * Always returns null. Every outcome reaches the user through runOnUiThread, since views
     * cannot be touched from this background thread.
     */
    override fun doInBackground(vararg voids: Void): Void? {

        // Declared outside the try so the finally block can close the stream and delete the temp
        // file even when a later step throws.
        var zipFile: File? = null
        var fos: FileOutputStream? = null

        try {
            val sqLitePath = Util.databasePath

            // Bundle the database and shared preferences into a temporary zip
            zipFile = File.createTempFile(
                "zip_tmp_" + DateTime().millis,
                ".tmp"
            )
            fos = FileOutputStream(zipFile)
            val bos = BufferedOutputStream(fos)
            val zout = ZipOutputStream(bos)

            val name = sqLitePath.name
            // Each database entry is named by its bare file name, so it sits at the root of the
            // archive.
            zout.putNextEntry(ZipEntry(name))
            zout.write(sqLitePath.readBytes())

            // When a legacy database exists, it is added as a second root entry next to the
            // current one.
            if (Database.hasLegacyDatabase(activity)) {
                val path = activity.applicationContext.getDatabasePath("FireDatabase")
                val name = path.name
                zout.putNextEntry(ZipEntry(name))
                zout.write(path.readBytes())
            }

            val pathToPrefs = "/data/data/" + activity.applicationContext.packageName + "/shared_prefs/"

            // Preference collection is best-effort. If the directory cannot be listed, the error
            // is logged and the request still goes out without preference entries. The inner try
            // skips only the file that failed.
            try {
                val dir = File(pathToPrefs)
                for (prefFile in dir.listFiles()) {
                    try {
                        if (prefFile.isFile && prefFile.name.lowercase().endsWith(".xml")) {
                            // The "prefs/" prefix keeps preference files in their own folder,
                            // apart from the database entries.
                            zout.putNextEntry(ZipEntry("prefs/" + prefFile.name))
                            zout.write(prefFile.readBytes())
                        }
                    } catch (ex: Exception) {
                        Timber.e(ex, "Error reading preferences file")
                    }
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error getting preferences")
            }

            zout.closeEntry()
            // The zip must be closed here, before the file is attached below, so its central
            // directory is written to disk. The request body reads the file only when the call is
            // executed.
            zout.close()

            val formBuilder = MultipartBody.Builder()
            formBuilder.setType(MultipartBody.FORM)
            formBuilder.addFormDataPart("device_type", "android")
            formBuilder.addFormDataPart("device_token", UserPreferences.deviceToken)

            // Input values are looked up by the tag constants declared in SupportTicketActivity's
            // companion.
            formBuilder.addFormDataPart(
                "name",
                activity.form.findInputByTag(SupportTicketActivity.FORM_TAG_NAME)?.value as String
            )
            formBuilder.addFormDataPart(
                "email",
                activity.form.findInputByTag(SupportTicketActivity.FORM_TAG_EMAIL)?.value as String
            )
            formBuilder.addFormDataPart(
                "notes",
                activity.form.findInputByTag(SupportTicketActivity.FORM_TAG_NOTES)?.value as String
            )
            formBuilder.addFormDataPart(
                "support_data_file",
                "support_data_" + DateTime().toString("YMMddhhmmss") + ".zip",
                zipFile.asRequestBody("application/zip".toMediaTypeOrNull())
            )

            val gson = Serializer.createGson()
            // Every stored user preference is sent as JSON in the "support_data" field, alongside
            // the device info map.
            val prefs = UserPreferences.getSharedPreferences().all

            val deviceInfo = hashMapOf(
                "android_version" to Build.VERSION.RELEASE,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "device" to Build.DEVICE,
                "manufacturer" to Build.MANUFACTURER,
                "product" to Build.PRODUCT,
                "bootloader" to Build.BOOTLOADER,
                "app_version_name" to "",
                "app_version_code" to -1
            )

            val supportDataMap = hashMapOf<String, Any>(
                "localPreferences" to prefs,
                "deviceInfo" to deviceInfo
            )
            val supportDataJson = gson.toJson(supportDataMap)
            formBuilder.addFormDataPart("support_data", supportDataJson)

            val formBody = formBuilder.build()

            val requestBuilder = Util.createDefaultHttpRequestBuilder()
            val urlBuilder = Uri.parse(Config.API_URL).buildUpon()
            // The endpoint is the configured API URL with "submit_support_request" appended as one
            // more path segment.
            urlBuilder.appendPath("submit_support_request")

            val url = urlBuilder.toString()
            val req = requestBuilder
                .url(url)
                .post(formBody)
                .build()

            val client = Util.createDefaultHttpClientBuilder().build()
            // A blocking call, which is acceptable because this runs off the main thread.
            val response = client.newCall(req).execute()

            // A non-successful status becomes an exception whose message is the response body, so
            // control drops into the catch branch and shows the error alert.
            if (!response.isSuccessful) {
                throw RuntimeException(response.body!!.string())
            }

            response.close()

            // On success the progress dialog is dismissed and a confirmation is shown. Pressing
            // its button closes the support activity.
            activity.runOnUiThread {
                dialog.dismiss()
                Util.showAlert(
                    activity,
                    "Confirmation",
                    "Your support request has been submitted",
                    false,
                    { _: DialogInterface, _: Int ->
                        activity.finish()
                    }
                )
            }
        } catch (ex: Exception) {
            // Any failure while zipping, building or sending also dismisses the non-cancelable
            // dialog, so it cannot stay on screen.
            activity.runOnUiThread {
                dialog.dismiss()
                Util.showAlert(
                    activity,
                    "Error",
                    "There was an error submitting your support request, please try again later"
                )
                ex.printStackTrace()
            }
        } finally {
            // runCatching ignores errors from closing an already-closed stream. The temp zip is
            // removed whether or not the upload succeeded.
            runCatching { fos?.close() }
            zipFile?.delete()
        }

        return null
    }

}
