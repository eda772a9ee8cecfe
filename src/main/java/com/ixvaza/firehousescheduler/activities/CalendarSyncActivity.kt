/*
 * Lets the user turn device-calendar sync on or off for the active scheduler calendar, and choose
 * whether shift days are synced. onCreate builds the form only when CalendarService has an active
 * scheduler calendar, then loadSyncSettings looks up the linked device calendar and
 * updateSyncStatus sets both switches and the status text. Turning the main switch on opens a
 * calendar picker, whose result reaches enableSync through onActivityResult; turning it off asks
 * for confirmation before disableSync. Each change saves calendarEntity, runs a CalendarService
 * call behind a non-cancelable progress dialog, and reloads the settings in that call's callback.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.android.AndroidCalendar
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.databinding.ActivityCalendarSyncBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import org.joda.time.DateTime

class CalendarSyncActivity : FormActivity() {

    private lateinit var binding: ActivityCalendarSyncBinding
    private lateinit var formContainer: FrameLayout
    lateinit var enableCalendarSyncSwitch: SwitchInput
    private lateinit var enableShiftScheduleSyncSwitch: SwitchInput
    private lateinit var syncStatusTextView: TextView

    /**
     * Device calendar currently linked to calendarEntity; updateSyncStatus treats null as sync
     * disabled.
     */
    private var syncAndroidCalendar: AndroidCalendar? = null

    /**
     * Set only in onCreate when an active scheduler calendar exists, and replaced by a freshly
     * loaded copy in updateSyncStatus.
     */
    private lateinit var calendarEntity: CalendarEntity

    companion object {

        /**
         * Ties the startActivityForResult call in the sync switch handler to the check in
         * onActivityResult.
         */
        val ACTIVITY_REQUEST_CHOOSE_CALENDAR = 1001

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCalendarSyncBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Calendar Sync"

        formContainer = findViewById(R.id.formContainer)
        syncStatusTextView = findViewById(R.id.syncStatusTextView)

        // Without an active scheduler calendar, no form is attached and calendarEntity and the
        // switches stay uninitialized.
        if (CalendarService.sharedInstance.activeSchedulerCalendar != null) {

            calendarEntity = CalendarService.sharedInstance.activeSchedulerCalendar!!.calendarEntity

            attachForm(formContainer)

            loadSyncSettings()

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == ACTIVITY_REQUEST_CHOOSE_CALENDAR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Sync is enabled only for RESULT_OK with data carrying a "calendarId" string
                // extra; a cancelled picker leaves the switch off, because the handler already
                // reset it.
                data.extras?.getString("calendarId")?.let {
                    enableSync(it)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)
        val section = form.createSection("")

        enableCalendarSyncSwitch = SwitchInput("Enable Calendar Sync").apply {
            initialValue = false
        }
        // Switching on does not enable sync by itself: the switch goes back to off and only the
        // picker result enables sync. Switching off shows a confirmation, and declining it sets
        // the switch back on.
        enableCalendarSyncSwitch.onChange = { _, value ->
            if (value as Boolean) {
                // Reset until a device calendar has actually been chosen
                enableCalendarSyncSwitch.setValue(false, true)
                val intent = Intent(this, ChooseCalendarActivity::class.java)
                startActivityForResult(intent, ACTIVITY_REQUEST_CHOOSE_CALENDAR)
            }
            else {
                Util.showConfirmation(this,
                    "Disable Calendar Sync",
                    "If you disable Calendar Sync, all Spark events will be removed from your device calendar. Are you sure you want to disable Calendar Sync?",
                    { _, _ ->
                        disableSync()
                    }, { _, _ ->
                        enableCalendarSyncSwitch.setValue(true, true)
                    })
            }
        }
        section.addInput(enableCalendarSyncSwitch)

        enableShiftScheduleSyncSwitch = SwitchInput("Show Shift Days").apply {
            initialValue = false
        }
        // The new flag is saved before the sync starts, so the SchedulerCalendarObject built from
        // calendarEntity carries it; the callback then refreshes the switches and status.
        enableShiftScheduleSyncSwitch.onChange = { _, value ->
            calendarEntity.syncShiftSchedule = value as Boolean
            calendarEntity.save()

            val progressDialog = ProgressDialog(this)
            progressDialog.setTitle("Syncing Calendar")
            progressDialog.setMessage("Please wait...")
            progressDialog.setCancelable(false)
            progressDialog.isIndeterminate = true
            progressDialog.show()
            CalendarService.sharedInstance.triggerCalendarSync(SchedulerCalendarObject(calendarEntity)) {
                progressDialog.dismiss()
                loadSyncSettings()
            }
        }
        section.addInput(enableShiftScheduleSyncSwitch)

        return form
    }

    private fun enableSync(calendarId: String) {

        // The chosen id is saved first so the sync built from calendarEntity targets that device
        // calendar; loadSyncSettings later resolves the same id.
        calendarEntity.syncAndroidCalendarId = calendarId
        calendarEntity.save()

        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Syncing Calendar")
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true
        progressDialog.show()
        CalendarService.sharedInstance.triggerCalendarSync(SchedulerCalendarObject(calendarEntity)) {
            progressDialog.dismiss()
            loadSyncSettings()
        }

    }

    fun disableSync() {

        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Disabling Calendar Sync")
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true
        progressDialog.show()
        // After the service finishes, loadSyncSettings re-reads syncAndroidCalendarId to decide
        // which state the switches show.
        CalendarService.sharedInstance.disableCalendarSync(SchedulerCalendarObject(calendarEntity)) {
            progressDialog.dismiss()
            loadSyncSettings()
        }
    }

    override fun requiresActiveSchedulerCalendar() = true

    fun loadSyncSettings() {

        // The stored id is a String but the lookup takes a Long, so a non-numeric id makes toLong
        // throw NumberFormatException; a null id leaves syncAndroidCalendar null.
        syncAndroidCalendar = calendarEntity.syncAndroidCalendarId?.let { CalendarService.sharedInstance.getAndroidCalendar(it.toLong()) }
        updateSyncStatus()

    }

    private fun updateSyncStatus() {
        // A linked device calendar means the enabled branch: the main switch is on and the shift
        // switch can be changed.
        syncAndroidCalendar?.let {
            enableCalendarSyncSwitch.setValue(true, true)

            val app = resources.getString(R.string.app_name)
            val calendarName = calendarEntity.title
            val androidCalendarName = syncAndroidCalendar?.displayName

            var statusMsg = "Your $app calendar \"$calendarName\" is currently syncing to your device calendar \"$androidCalendarName\"."

            // Reload the entity to pick up the latest sync state
            val calendarRepo = Repository(CalendarEntity::class)
            // The title is read before this reload, while the last sync date, synced-event count
            // and shift flag come from the reloaded row; the id must be non-null or !! throws.
            calendarEntity = calendarRepo.find(calendarEntity.id!!) as CalendarEntity

            if (calendarEntity.lastCalendarSyncDate != null) {

                val dt = DateTime(calendarEntity.lastCalendarSyncDate)

                val date = DateUtils.formatDate(dt, DateUtils.DATE_FORMAT_MEDIUM)
                val time = DateUtils.formatTime(dt)
                val syncCount = calendarEntity.syncedEvents.select().all().size

                // The plural follows syncCount: 1 gives "1 event currently synced", while 0 or 3
                // give "0 events" or "3 events".
                statusMsg += " The last sync occurred on $date at $time. $syncCount event" + (if (syncCount != 1) "s" else "") + " currently synced."
            }

            syncStatusTextView.text = statusMsg
            enableShiftScheduleSyncSwitch.enabled = true
            enableShiftScheduleSyncSwitch.setValue(calendarEntity.syncShiftSchedule, true)
        } ?: run {
            enableCalendarSyncSwitch.setValue(false, true)
            enableShiftScheduleSyncSwitch.setValue(calendarEntity.syncShiftSchedule, true)
            enableShiftScheduleSyncSwitch.enabled = false
            syncStatusTextView.text = "Calendar Sync is currently disabled"
        }
    }

}
