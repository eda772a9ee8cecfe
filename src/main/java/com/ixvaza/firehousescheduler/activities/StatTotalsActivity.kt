/*
 * Lists one event type's totals per year as tappable rows that open the month breakdown, with an
 * optional contact carried along. onCreate resolves the event type, contact and a totals tree
 * handed over through KeyValueStore by GUID. It then blocks the screen with a progress dialog
 * while a background task turns each year into an InfoInput row. When no tree was handed over,
 * rows are built in CalendarService.getStatsForEventType's callback instead. The form is then
 * attached on the UI thread, and createForm lays out a "View All" button above the sorted year
 * rows. Any EventsUpdated post closes the screen.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.FrameLayout
import com.google.common.eventbus.Subscribe
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotalsTree
import com.ixvaza.firehousescheduler.data.KeyValueStore
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import org.joda.time.DateTime

class StatTotalsActivity : FormActivity() {

    var contact: ContactEntity? = null
    lateinit var eventType: EventTypeEntity
    /**
     * Stays null unless the caller passed a tree, and null makes the background task compute stats
     * itself.
     */
    var totalsTree: EventTotalsTree? = null
    /**
     * The background task fills this and createForm reads it, so rows must be complete before the
     * form is attached.
     */
    var inputs: MutableList<InfoInput> = mutableListOf()
    private lateinit var binding: ActivityGenericEditBinding
    /**
     * Kept so onDestroy can dismiss the dialog if the activity goes away before the background
     * task finishes.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        EventBusService.sharedInstance.eventBus.register(this)

        val extras = intent.extras
        if (extras != null) {
            // Precondition: eventTypeId must name an existing event type, because the cast here is
            // non-nullable.
            eventType = Repository(EventTypeEntity::class).find(extras.getLong("eventTypeId")) as EventTypeEntity
            // A missing GUID becomes an empty key, and a null result keeps totalsTree as it was.
            totalsTree = KeyValueStore.sharedInstance
                .get(extras.getString("totalsTreeGUID", "")) as EventTotalsTree? ?: totalsTree
            title = eventType.name
            // The contact is never passed to the stats calculation; it only labels the button and
            // is forwarded to the screens opened from here.
            contact = Repository(ContactEntity::class).find(
                extras.getLong("contactId")
            ) as ContactEntity?
        }

        val frameLayout = findViewById<FrameLayout>(R.id.activity_generic_edit)
        frameLayout.removeAllViews()

        val dialog = ProgressDialog(this)
        dialog.setTitle("Calculating...")
        dialog.setCancelable(false)
        // Not cancelable, so the user cannot reach the empty form before rows exist.
        dialog.show()
        progressDialog = dialog

        this.inputs = mutableListOf()
        object : AsyncTask<Void, Void, Void>() {

            private fun buildRows(activity: StatTotalsActivity, tree: EventTotalsTree) {
                for (totals in tree.years) {
                    val row = InfoInput(totals.year, 0)
                    Util.assignInfoInputValueForEventType(row, activity.eventType, totals.totals)
                    // Stores this year's totals under a new GUID and sends the same extra keys
                    // that StatTotalsMonthActivity reads.
                    row.onClick = {
                        val intent = Intent(activity, StatTotalsMonthActivity::class.java)
                        intent.putExtra("eventTypeId", activity.eventType.id)
                        intent.putExtra(
                            "yearTotalsGUID",
                            KeyValueStore.sharedInstance.put(totals)
                        )
                        if (activity.contact != null) {
                            intent.putExtra("contactId", activity.contact!!.id)
                        }
                        activity.startActivity(intent)
                    }
                    // Runs on the background thread; the list is only read later, from the
                    // UI-thread block.
                    activity.inputs.add(row)
                }
            }

            override fun doInBackground(vararg params: Void?): Void? {
                if (totalsTree != null) {
                    buildRows(this@StatTotalsActivity, totalsTree!!)
                } else {
                    CalendarService.sharedInstance.getStatsForEventType(eventType,
                        { _, _, eventTotalsTree ->
                            buildRows(
                                this@StatTotalsActivity,
                                eventTotalsTree as EventTotalsTree
                            )
                        })
                }

                runOnUiThread {
                    // If the activity was destroyed while calculating, onDestroy has already
                    // dismissed the dialog and there is no window to attach to.
                    if (isDestroyed) return@runOnUiThread
                    attachForm(frameLayout)
                    dialog.dismiss()
                }
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window is not left attached to a
        // finishing activity.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val buttonSection = FormSection("", form)
        buttonSection.hidesHeader = true
        form.addSection(buttonSection)
        // For example, an event type named "Drills" with a contact gives "View All Drills w/ "
        // followed by the contact's name.
        val viewAll = if (contact == null) {
            "View All ${eventType.name}"
        } else {
            "View All ${eventType.name} w/ ${contact!!.name}"
        }
        val button = ButtonInput(viewAll, 0)
        // The list covers everything from DateUtils.epoch() up to one year from now.
        button.onClick = {
            val intent = Intent(this, SchedulerEventListActivity::class.java)
            intent.putExtra("startDateMillis", DateUtils.epoch().millis)
            intent.putExtra("endDateMillis", DateTime().plusYears(1).millis)
            intent.putExtra("eventTypeId", eventType.id)
            if (contact != null) {
                intent.putExtra("contactId", contact!!.id)
            }
            startActivity(intent)
        }
        buttonSection.addInput(button)

        val section = FormSection(eventType.name!!, form, "No Totals")
        section.showDividers = true
        // The "No Totals" footer shows only when no year rows were built.
        section.hidesFooter = inputs.size > 0
        form.addSection(section)
        // Labels are year strings, so years with the same number of digits sort oldest first, e.g.
        // "2023" before "2024".
        val sorted = inputs.sortedBy { it.label }
        for (input in sorted) {
            section.addInput(input)
        }

        return form
    }

    @Subscribe
    fun onEventUpdated(event: EventsUpdated) {
        // Any event change makes the computed totals stale, so the screen closes.
        finish()
    }
}
