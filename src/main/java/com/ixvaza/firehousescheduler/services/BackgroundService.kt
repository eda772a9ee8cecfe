/*
 * Runs the app's periodic background work on one dedicated handler thread: polling a notifications
 * endpoint, triggering cloud sync and writing backups on request. The companion forwards start,
 * stop and backup calls to a single lazily created instance. start creates the thread, binds a
 * handler to its looper and posts the two recurring tasks. Each of those tasks reposts a fresh
 * copy of itself after its interval for as long as a thread is held. Results leave the thread as
 * event bus posts.
 */
package com.ixvaza.firehousescheduler.services

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.FileCompressor
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.events.AutomaticBackupCompleted
import com.ixvaza.firehousescheduler.events.RemoteNotificationReceived
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService

import java.io.File
import java.io.FilePermission
import java.security.AccessControlException
import java.security.AccessController

import timber.log.Timber

class BackgroundService private constructor() {

    /**
     * This is null whenever the service is stopped. The recurring tasks and startAutomaticBackup
     * reach it through safe calls, so nothing new is posted after stop.
     */
    private var looperThread: BackgroundHandlerThread? = null

    private var uiThreadHandler = Handler()

    private fun start() {
        synchronized(this) {
            if (looperThread == null) {
                looperThread = BackgroundHandlerThread("BackgroundServiceThread")
                looperThread?.start()
                // The handler can only be built after the thread has started and its looper
                // exists. It must also exist before any postTask call, because workerHandler is
                // lateinit.
                looperThread?.prepareHandler()
                // Both recurring tasks run at once here, then keep themselves going through
                // delayed reposts.
                looperThread?.postTask(FetchRemoteNotifications())
                looperThread?.postTask(PerformCloudConnectSync())
            }
        }
    }

    private fun stop() {
        synchronized(this) {
            looperThread?.let {
                // Quitting the looper drops the messages still waiting in its queue, including the
                // pending delayed reposts, which ends both cycles.
                it.quit()
                looperThread = null
            }
        }
    }

    fun startAutomaticBackup() {
        // Runs on the worker thread after whatever is already queued. Does nothing if the service
        // has not been started.
        looperThread?.postTask(PerformAutomaticBackup())
    }

    private inner class PerformAutomaticBackup : Runnable {

        override fun run() {
            // Every early return skips the completion event, so listeners only hear about backups
            // that ran to the end.
            if (!Util.isExternalStorageWritable) {
                Timber.i("Cannot write to external storage for automatic backup")
                return
            }
            Timber.i("Starting automatic backup")
            try {
                val exportFilename = "Spark_Automatic_Backup." + app().resources.getString(R.string.backupFileExtension)
                val baseDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                val dbPath = Util.databasePath.path

                try {
                    // If read permission on the database file is denied, the backup ends with only
                    // a printed stack trace.
                    AccessController.checkPermission(FilePermission(dbPath, "read"))
                } catch (ace: AccessControlException) {
                    ace.printStackTrace()
                    return
                }

                // check that the downloads directory exists
                if (!File(baseDownloadDir).exists()) {
                    try {
                        File(baseDownloadDir).mkdir()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                }

                try {
                    AccessController.checkPermission(FilePermission(baseDownloadDir, "write"))
                } catch (ace: AccessControlException) {
                    ace.printStackTrace()
                    return
                }

                // The zip goes into the public Downloads folder under a fixed name, whose
                // extension comes from the backupFileExtension string resource.
                val exportedFilePath = "$baseDownloadDir/$exportFilename"

                val sourceFiles = HashMap<String, String>()
                // The database is the only source file, mapped to the name current_db.sqlite.
                sourceFiles[dbPath] = "current_db.sqlite"

                // WAL mode keeps recent writes beside the file until a checkpoint moves them into it.
                db().rawQuery("PRAGMA wal_checkpoint(FULL)", arrayOf()).use { it.moveToFirst() }
                // The checkpoint above must finish before this step, or the zip can miss recent
                // writes.
                FileCompressor.createZip(exportedFilePath, sourceFiles)

                // If recording the backup in the recent list fails, the failure is printed and the
                // completion event is still posted.
                try {
                    UserPreferences.addRecentBackup(exportedFilePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The event carries the full path of the zip and is posted from the worker thread.
                EventBusService.sharedInstance.eventBus.post(AutomaticBackupCompleted(exportedFilePath))
            } catch (e: Exception) {
                // Any other failure, including in the checkpoint or zip step, ends the run with a
                // stack trace and no event.
                e.printStackTrace(System.err)
            }
        }
    }

    private inner class FetchRemoteNotifications : Runnable {

        /**
         * 30 × 60 × 1000 = 1,800,000 ms, so the next poll starts thirty minutes after this run
         * ends.
         */
        val FETCH_INTERVAL = 30 * (60 * 1000).toLong()

        override fun run() {
            try {
                val requestBuilder = Util.createDefaultHttpRequestBuilder()
                val uriBuilder = Uri.parse(Config.API_URL).buildUpon()
                val url = uriBuilder.appendPath("notifications")
                        .appendQueryParameter("deviceType", "android")
                        .toString()
                val request = requestBuilder.url(url).get().build()

                val client = Util.createDefaultHttpClientBuilder().build()
                val response = client.newCall(request).execute()

                // If the status code is not 200/if not successful,
                if (!response.isSuccessful) {
                    response.close()
                    // A failed status is thrown only so it reaches the outer catch, which logs it.
                    // The task still reschedules.
                    throw RuntimeException("Server error (status = " + response.code + ")")
                }

                try {
                    val responseData = response.body!!.string()
                    val responseJson = JsonParser().parse(responseData).asJsonObject
                    val notificationsJson = responseJson.getAsJsonArray("notifications")

                    // An element that is not an object fails the cast, is wrapped as a parse error
                    // and stops the loop. Notifications enqueued before it stay queued.
                    for (notificationElement in notificationsJson) {
                        val notificationJson = notificationElement as JsonObject

                        NotificationService.enqueueNotification(NotificationService.Notification(notificationJson))
                    }

                    // An empty array enqueues nothing and posts no event.
                    if (notificationsJson.size() > 0) {
                        EventBusService.sharedInstance.eventBus.post(RemoteNotificationReceived())
                    }
                } catch (e: Exception) {
                    throw RuntimeException("Error parsing response", e)
                }

            } catch (e: Exception) {
                Timber.e(e, "Error fetching remote notifications")
            }

            // This sits outside both try blocks, so polling continues after any failure. A new
            // runnable is posted rather than this one.
            looperThread?.postTaskDelayed(FetchRemoteNotifications(), FETCH_INTERVAL)
        }
    }

    private inner class PerformCloudConnectSync : Runnable {

        /**
         * 10 × 60 × 1000 = 600,000 ms, a ten-minute gap between sync triggers.
         */
        val SYNC_INTERVAL = 10 * (60 * 1000).toLong()

        override fun run() {
            try {
                // While cloud connect is disabled, the task only waits for the next interval.
                // Enabling it later is picked up without restarting the service.
                if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
                    CloudConnectService.INSTANCE.triggerSync()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error triggering cloud connect sync")
            }

            looperThread?.postTaskDelayed(PerformCloudConnectSync(), SYNC_INTERVAL)
        }
    }

    /**
     * Its looper runs every task one at a time, in posting order, with delayed tasks ordered by
     * due time.
     */
    private inner class BackgroundHandlerThread constructor(name: String) : HandlerThread(name) {
        private lateinit var workerHandler: Handler

        fun postTask(task: Runnable) {
            workerHandler.post(task)
        }

        fun postTaskDelayed(task: Runnable, delay: Long) {
            workerHandler.postDelayed(task, delay)
        }

        fun prepareHandler() {
            workerHandler = Handler(looper)
        }
    }

    companion object {

        fun start() {
            Holder.INSTANCE.start()
        }

        fun stop() {
            Holder.INSTANCE.stop()
        }

        fun startAutomaticBackup() {
            Holder.INSTANCE.startAutomaticBackup()
        }
    }

    /**
     * Holder is initialized on the first companion call, so the instance and its uiThreadHandler
     * are created on whatever thread makes that call.
     */
    private object Holder {
        internal val INSTANCE = BackgroundService()
    }
}
