/*
 * Lists recent backup files and lets the user create a new backup or restore one, either from that
 * list or from a file picked on the device. Creating a backup goes through a folder picker.
 * onActivityResult then builds a timestamped path in that folder, checkpoints the database, zips
 * it under the entry name current_db.sqlite and records the path in UserPreferences. Restoring
 * asks for confirmation, then a background task deletes the Android calendar events tied to synced
 * events, extracts that same entry over the database file and clears the sync links. The backups
 * list is shared with the adapter, whose first row is always the restore-from-file entry, so each
 * list row sits one position after its index in backups.
 */
package com.ixvaza.firehousescheduler.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.querybuilder.delete
import com.lorribex.fluid.querybuilder.update
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.data.entities.SyncedEventEntity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FileCompressor
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityBackupBinding
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.services.BackgroundService
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import org.joda.time.DateTime
import java.io.File
import java.io.FilePermission
import java.security.AccessControlException
import java.security.AccessController

class BackupActivity: BaseActivity() {
    /**
     * One list row: title is the last path segment, and creationDate comes from the file's
     * last-modified time.
     */
    class Backup(var title: String, var filePath: String, var creationDate: DateTime)

    private lateinit var binding: ActivityBackupBinding

    /**
     * Filled by refreshRecentBackups and read by BackupListAdapter; the backup at index i is shown
     * at list position i + 1.
     */
    private val backups = ArrayList<Backup>()

    /**
     * Request codes that onActivityResult uses to tell the two picker results apart; 1001 tags the
     * storage permission request made in onResume.
     */
    companion object {
        val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001
        val ACTIVITY_REQUEST_BACKUP_DIRECTORY_PICKER = 1002
        val ACTIVITY_REQUEST_RESTORE_FILE_PICKER = 1003
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBackupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.listView.adapter = BackupListAdapter()
        // Position 0 is the restore-from-file row; for example, with three backups, tapping
        // position 2 restores backups[1].
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                // Restore file
                if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Util.showAlert(this, "Error", "You need to allow the application to write to external storage. Please check the security settings on your device")
                    return@setOnItemClickListener
                }
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), ACTIVITY_REQUEST_RESTORE_FILE_PICKER)
            } else {
                val backup = backups[position - 1]
                restoreBackup(backup.filePath)
            }
        }

        binding.createBackupButton.setOnClickListener { createBackup() }

        refreshRecentBackups()
    }

    /**
     * Rebuilds backups from the stored recent paths, skips any file that no longer exists, sorts
     * the rest newest first and then redraws the adapter. For example, "/sdcard/Download/a.zip"
     * gets the title "a.zip".
     */
    private fun refreshRecentBackups() {
        backups.clear()
        for (filePath in UserPreferences.recentBackups) {
            val file = File(filePath)

            if (file.exists()) {
                val backup = Backup(filePath.split("/").last(), filePath, DateTime(file.lastModified()))
                backups.add(backup)
            }
        }

        if (backups.size > 1) {
            backups.sortByDescending { it.creationDate }
        }

        val adapter = binding.listView.adapter as BackupListAdapter
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Asks again on every resume while the permission is still missing; the answer arrives
        // with request code REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Only opens the folder picker; the backup itself is written in onActivityResult once a folder
     * comes back.
     */
    private fun createBackup() {
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Util.showAlert(this, "Error", "You need to allow the application to write to external storage. Please check the security settings on your device")
            return
        }

        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), ACTIVITY_REQUEST_BACKUP_DIRECTORY_PICKER);
    }

    /**
     * filename must be a local file path, because the zip is opened from the file system; a file
     * picked through the content picker is copied into the cache first. Nothing changes until the
     * user confirms in the alert.
     */
    private fun restoreBackup(filename: String) {
        Util.showAlert(this, "Confirm", "Are you sure you want to restore this backup? ALL DATA CURRENTLY IN YOUR APP WILL BE DELETED AND REPLACED WITH THE DATA FROM THE SELECTED BACKUP! This includes all events, custom event types, etc.", true,
            { _, _ ->
                // Show the progress dialog
                val dialog = ProgressDialog(this)
                dialog.setTitle("Restoring Backup")
                dialog.setMessage("Please wait...")
                dialog.setCancelable(false) // disable dismiss by tapping outside of the dialog
                dialog.setIndeterminate(true)
                dialog.show()

                // exception is set on the worker thread and read in onPostExecute, which runs on
                // the main thread after doInBackground returns, so the dialog is dismissed and the
                // outcome shown there.
                object : AsyncTask<Void, Void, Void>() {
                    var exception: Exception? = null

                    override fun doInBackground(vararg params: Void?): Void? {
                        // Delete synced events
                        BackgroundService.stop()
                        try {
                            // This reads the synced events from the current database before it is
                            // overwritten, so their Android calendar events can be deleted. Events
                            // without an androidEventId are skipped.
                            val syncedEvents: List<SyncedEventEntity> = EntityQueryBuilder(SyncedEventEntity::class).all()
                            for (event in syncedEvents) {
                                event.androidEventId?.toLong()?.let { CalendarService.sharedInstance.getAndroidEvent(it)?.delete() }
                            }

                            val storageDirectory = Util.databasePath

                            // Close the connection so we can overwrite the database file
                            db().close()

                            // The entry name must match the one written when a backup is created
                            // in onActivityResult.
                            FileCompressor.extractFileFromZip(filename, "current_db.sqlite", storageDirectory.absolutePath)

                            // After extraction these statements act on the restored data. Its
                            // synced_events rows and the calendars' sync id and last sync date are
                            // cleared, so no restored row keeps pointing at Android calendar
                            // events; the current ones were deleted above.
                            delete().from("synced_events").execute()

                            update("calendars").set("syncAndroidCalendarId", null).set("lastCalendarSyncDate", null).execute()

                            BackgroundService.start()

                            // Tells subscribers on the shared event bus that events changed after
                            // the restore.
                            EventBusService.sharedInstance.eventBus.post(
                                    EventsUpdated(null)
                            )
                        } catch (e: Exception) {
                            exception = e
                            BackgroundService.start()
                        }

                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        dialog.dismiss()
                        if (exception != null) {
                            Util.showAlert(this@BackupActivity, "Error", "There was an error restoring the backup")
                        } else {
                            Util.showAlert(this@BackupActivity, "Backup Restored", "Your backup has been restored.")
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_REQUEST_BACKUP_DIRECTORY_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // dbPath is both the file checked below and the source zipped into the backup. A
                // tree id with no colon is appended whole, since substringAfter then returns the
                // full string.
                val dbPath = Util.databasePath.getPath()
                // A tree picked on primary storage ("primary:Download") maps to that folder's path.
                val directory = Environment.getExternalStorageDirectory().path + "/" + DocumentsContract.getTreeDocumentId(data!!.data!!).substringAfter(":")

                try {
                    // Checks that the database file can be read
                    AccessController.checkPermission(FilePermission(dbPath, "read"))
                } catch (ace: AccessControlException) {
                    Util.showAlert(this, "Error", "No application data could be found")
                    return
                }

                // Runs the export off the main thread; on success onPostExecute refreshes the
                // list, so the new file appears at the top as the newest.
                object : AsyncTask<Void, Void, Void>() {
                    var exception: Exception? = null

                    override fun doInBackground(vararg params: Void?): Void? {
                        // Zipped as the automatic backup in BackgroundService does.
                        try {
                            // The name carries the current time to the second, in
                            // yyyy-MM-dd_HH-mm-ss form, plus the extension from
                            // R.string.backupFileExtension.
                            val exportedFilePath = "$directory/Spark_Backup_${DateTime().toString("yyyy-MM-dd_HH-mm-ss")}." + getString(R.string.backupFileExtension)
                            // WAL mode keeps recent writes beside the file until a checkpoint moves them into it.
                            db().rawQuery("PRAGMA wal_checkpoint(FULL)", arrayOf()).use { it.moveToFirst() }
                            // Stores the database file under the entry name current_db.sqlite, the
                            // name restoreBackup extracts.
                            FileCompressor.createZip(exportedFilePath, hashMapOf(dbPath to "current_db.sqlite"))
                            // Recorded only after the zip is written, so a failed export never
                            // appears in the list.
                            UserPreferences.addRecentBackup(exportedFilePath)
                        } catch (e: Exception) {
                            exception = e
                        }
                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        if (exception != null) {
                            Util.showAlert(this@BackupActivity, "Error", "There was an error creating the backup")
                        } else {
                            refreshRecentBackups()
                            Util.showAlert(this@BackupActivity, "Backup Created", "Your backup has been created.")
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else if (requestCode == ACTIVITY_REQUEST_RESTORE_FILE_PICKER) {
            // The picked file is copied to a local path, since the zip is read from a file.
            val uri = data?.data
            // Does nothing when the picker is cancelled or returns no uri.
            if (resultCode == Activity.RESULT_OK && uri != null) {
                // The same cache file name is reused, so each pick overwrites the previous copy;
                // outputStream truncates the file before copying.
                val file = File(cacheDir, "restore_backup.zip")
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                restoreBackup(file.path)
            }
        } else {
            // Other request codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds one fixed row before the backups, so getCount is backups.size + 1 and getItem returns
     * null for row 0.
     */
    private inner class BackupListAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return backups.size + 1
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when given. Both kinds of row use list_item_simple_2, so any
            // recycled view fits.
            val view: View =  (convertView ?: layoutInflater.inflate(R.layout.list_item_simple_2, parent, false))

            if (position == 0) {
                view.findViewById<TextView>(R.id.text1).text = "Restore from file"
                view.findViewById<TextView>(R.id.text2).text = "Choose backup from device storage"
            } else {
                val backup = getItem(position) as Backup
                val title = view.findViewById<TextView>(R.id.text1)
                val description = view.findViewById<TextView>(R.id.text2)

                title.text = backup.title
                description.text = DateUtils.formatDate(backup.creationDate, DateUtils.DATETIME_FORMAT_MEDIUM)
            }

            return view
        }

        override fun getItem(position: Int): Any? {
            if (position == 0) {
                return null
            }

            return backups[position - 1]
        }

        /**
         * The id of a row is simply its position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
