/*
 * Shows one event type's totals per contact, and each contact's row opens a screen with that
 * contact's detail. onCreate reads the event type from the intent and shows a progress dialog that
 * cannot be cancelled. On a thread-pool task it asks CalendarService for stats and builds one
 * InfoInput per contact into inputs, then attaches the form on the UI thread. createForm reads
 * both eventType and inputs. An EventsUpdated event on the shared bus closes the screen.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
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

class StatByContactActivity : FormActivity() {

    private lateinit var binding: ActivityGenericEditBinding
    /**
     * Set only when the intent has extras, so opening the screen without them makes later reads of
     * eventType throw. An eventTypeId with no stored row also throws, through the non-null
     * assertion.
     */
    lateinit var eventType: EventTypeEntity
    /**
     * Filled on the background thread inside the stats callback, and read by createForm when the
     * form is attached.
     */
    var inputs = mutableListOf<InfoInput>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Registration lets onEventUpdated receive EventsUpdated, and onDestroy removes it.
        EventBusService.sharedInstance.eventBus.register(this)

        intent.extras?.let {
            eventType = Repository(EventTypeEntity::class).find(it.getLong("eventTypeId"))!!
            title = eventType.name
        }

        val dialog = ProgressDialog(this)
        dialog.setTitle("Calculating..")
        dialog.setCancelable(false)
        dialog.show()

        // Starts each onCreate with an empty list, so rows from an earlier pass are not kept.
        inputs = mutableListOf<InfoInput>()

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                CalendarService.sharedInstance.getStatsForEventType(eventType) { _, eventType, stats ->

                    // stats holds (contact id, totals tree) pairs
                    for (pair in stats as List<Pair<Long, EventTotalsTree>>) {
                        val contactId = pair.first
                        val treeTotals = pair.second

                        // A contact id in stats with no stored contact, or a contact with a null
                        // name, throws here.
                        val contact = Repository(ContactEntity::class).find(contactId)!!
                        val input =  InfoInput(contact.name!!)
                        // The value shown in the row comes from this tree's totals, formatted by
                        // Util for the event type.
                        Util.assignInfoInputValueForEventType(input, eventType, treeTotals.totals)

                        // Only the key returned by KeyValueStore.put goes into the intent, not the
                        // tree itself. StatTotalsActivity gets the contact id, the event type id
                        // and that key.
                        input.onClick = {
                            val intent = Intent(this@StatByContactActivity, StatTotalsActivity::class.java)
                            intent.putExtra("contactId", contactId)
                            intent.putExtra("eventTypeId", eventType.id)
                            intent.putExtra("totalsTreeGUID", KeyValueStore.sharedInstance.put(treeTotals))
                            this@StatByContactActivity.startActivity(intent)
                        }
                        this@StatByContactActivity.inputs.add(input)
                    }
                }
                // attachForm and dismiss touch views, so they must run on the main thread and not
                // in doInBackground.
                runOnUiThread {
                    attachForm(findViewById(R.id.activity_generic_edit))
                    dialog.dismiss()
                }
                return null
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        FormSection("", form)
            .also { formSection ->
                formSection.hidesHeader = true
                form.addSection(formSection)

                ButtonInput("View All ${eventType.name}")
                    .also {
                        // The list covers events from DateUtils.epoch() up to one year from the
                        // moment of the tap.
                        it.onClick = {
                            val intent = Intent(this, SchedulerEventListActivity::class.java)
                            intent.putExtra("startDateMillis", DateUtils.epoch().millis)
                            intent.putExtra("endDateMillis", DateTime().plusYears(1).millis)
                            intent.putExtra("eventTypeId", eventType.id)
                            startActivity(intent)
                        }
                        formSection.addInput(it)
                    }
            }

        // add section with the totals input for each contact, sorted by label
        FormSection(eventType.name!!, form, "No Trades")
            .also { formSection ->
                formSection.showDividers = true

                // The "No Trades" footer shows only when no contact rows were built. For example,
                // 0 inputs leaves the footer visible, and 3 inputs hide it.
                formSection.hidesFooter = inputs.size > 0

                form.addSection(formSection)

                // Sorting by label orders the rows by contact name, whatever order stats returned.
                for (input in inputs.sortedBy { it.label }) {
                    formSection.addInput(input)
                }

            }

        return form
    }

    @Subscribe
    fun onEventUpdated(event: EventsUpdated) {
        // Any events update closes the screen instead of recomputing totals that may now be out of
        // date.
        finish()
    }
}
