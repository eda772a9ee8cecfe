/*
 * Builds a statistics menu for the active scheduler calendar. Each time the screen resumes, it
 * clears the container and shows a blocking progress dialog. A background task then asks
 * CalendarService for the stats of each enabled, statistics-tracking event type and turns each
 * result into an InfoInput held in inputs. It then switches to the UI thread to attach the form,
 * whose createForm reads those inputs, and dismisses the dialog. Tapping an event type opens a
 * detail screen chosen by its accrual variant, and a second section links to the personal catalog
 * lists.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.FrameLayout
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotals
import com.ixvaza.firehousescheduler.common.eventtotals.EventTotalsTree
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.services.CalendarService

class StatListActivity : FormActivity() {

    private lateinit var binding: ActivityGenericEditBinding

    override fun requiresActiveSchedulerCalendar(): Boolean = true

    /**
     * Filled by the stats callbacks in onResume and read by createForm to build the event-type
     * section; onResume gives it a new empty list each time, so entries from an earlier resume do
     * not carry over.
     */
    var inputs: MutableList<InfoInput> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        val containingLayout =
            findViewById<FrameLayout>(com.ixvaza.firehousescheduler.R.id.activity_generic_edit)
        // Clearing old views first keeps a repeated resume from stacking a second form over the
        // previous one.
        containingLayout.removeAllViews()

        val activity = this

        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Calculating..")
        // The dialog cannot be cancelled, so it stays up until the background task dismisses it
        // after attaching the form.
        progressDialog.setCancelable(false)
        progressDialog.show()

        val calendar = CalendarService.sharedInstance.activeSchedulerCalendar
        // With no active calendar this is null, so the task adds no inputs and the form shows only
        // the placeholder and the catalog section.
        val calendarEntity = calendar?.calendarEntity
        inputs = mutableListOf()

        // Running on THREAD_POOL_EXECUTOR lets this task start without waiting behind other
        // AsyncTasks on the default serial executor.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                if (calendarEntity != null) {
                    val eventTypes = calendarEntity.getAllEventTypes()
                    if (eventTypes != null) {

                        // Types are sorted by name and limited to enabled ones that track
                        // statistics.
                        for (eventType in eventTypes.sortedBy { et -> et.name }.filter { et -> et.hasStatistics && et.isEnabled }) {
                            // The callback's own eventType parameter shadows the loop variable.
                            // Its third argument is handled as an EventTotalsTree or as a list of
                            // pairs whose second value is a tree; any other value leaves the
                            // totals empty.
                            CalendarService.sharedInstance.getStatsForEventType(eventType) { _, eventType, any ->

                                val input = InfoInput(eventType.name!!, 0)
                                // The tap target depends on the accrual variant, and each detail
                                // screen receives the type's id under the "eventTypeId" extra.
                                input.onClick = {
                                    when (eventType.accrualVariant) {
                                        EventTypeEntity.AccrualVariant.Periodically -> {
                                            val inte = Intent(activity, StatPeriodicallyActivity::class.java)
                                            inte.putExtra("eventTypeId", eventType.id)
                                            startActivity(inte)
                                        }
                                        EventTypeEntity.AccrualVariant.Totals -> {
                                            val inte = Intent(activity, StatTotalsActivity::class.java)
                                            inte.putExtra("eventTypeId", eventType.id)
                                            startActivity(inte)
                                        }
                                        EventTypeEntity.AccrualVariant.Event -> {
                                            val inte = Intent(activity, StatByEventActivity::class.java)
                                            inte.putExtra("eventTypeId", eventType.id)
                                            startActivity(inte)
                                        }
                                        EventTypeEntity.AccrualVariant.Contact -> {
                                            val inte = Intent(activity, StatByContactActivity::class.java)
                                            inte.putExtra("eventTypeId", eventType.id)
                                            startActivity(inte)
                                        }
                                        null -> TODO()
                                    }
                                }

                                if (eventType.accrualVariant == EventTypeEntity.AccrualVariant.Totals) {
                                    // Totals types show only the current year's totals, and the
                                    // cast requires the callback to have delivered a tree for this
                                    // variant.
                                    Util.assignInfoInputValueForEventType(input, eventType, (any as EventTotalsTree).currentYearTotals)
                                } else {
                                    var totals = EventTotals()
                                    if (any is EventTotalsTree) {
                                        totals = any.totals
                                    }
                                    else if (any is List<*>) {

                                        // Positive balances count as earned, negative ones as used
                                        var eared: Double = 0.0
                                        var used: Double = 0.0
                                        // Each entry's net is hours earned minus hours used. For
                                        // example, nets of 5 and -3 give earned 5 and used 3, and
                                        // a net of exactly zero adds 0 to used.
                                        for (pair in any) {
                                            val tree: EventTotalsTree = (pair as Pair<*, *>).second as EventTotalsTree
                                            val count = (tree.totals.hoursEarned - tree.totals.hoursUsed)

                                            if (count > 0) eared += count
                                            else used += -count
                                        }
                                        totals.hoursEarned = eared
                                        totals.hoursUsed = used
                                    }

                                    // Contact types are passed with displayRound false and every
                                    // other variant with true.
                                    val displayRound = eventType.accrualVariant != EventTypeEntity.AccrualVariant.Contact
                                    Util.assignInfoInputValueForEventType(input, eventType, totals, displayRound)
                                }
                                inputs.add(input)
                            }
                        }
                    }
                }

                // Attaching the form only after the request loop is what lets createForm see the
                // gathered inputs, and view changes must happen on the UI thread.
                runOnUiThread {
                    attachForm(containingLayout)
                    progressDialog.dismiss()
                }
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val eventTypeSection = FormSection("Choose an Event Type", form)
        eventTypeSection.showDividers = true
        form.addSection(eventTypeSection)

        // Sorting by label keeps the section alphabetical whatever order the callbacks added the
        // inputs in.
        for (eventType in inputs.sortedBy { i -> i.label }) {
            eventTypeSection.addInput(eventType)
        }

        // When no event type qualified, a single explanatory row is shown instead of an empty
        // section.
        if (eventTypeSection.inputs.size == 0) {
            val input = ButtonInput("You have no event types, or have not added any statistic tracking events.", 0)
            input.resourceId = R.layout.form_input_button_list_item
            eventTypeSection.addInput(input)
        }

        // The catalog section is added on every build, whether or not any stats were found.
        val myCatalog = FormSection("Personal Catalog", form)
        myCatalog.showDividers = true
        form.addSection(myCatalog)

        val certifications = ButtonInput("Certifications", 0)
        certifications.onClick = {
            val inte = Intent(this, CertificationListActivity::class.java)
            startActivity(inte)
        }
        certifications.resourceId = com.ixvaza.firehousescheduler.R.layout.form_input_list_item
        myCatalog.addInput(certifications)

        val exposures = ButtonInput("Exposures", 0)
        exposures.onClick = {
            val inte = Intent(this, ExposureListActivity::class.java)
            startActivity(inte)
        }
        exposures.resourceId = com.ixvaza.firehousescheduler.R.layout.form_input_list_item
        myCatalog.addInput(exposures)

        val continuingEdu = ButtonInput("Continuing Education", 0)
        continuingEdu.onClick = {
            val inte = Intent(this, ContinuingEducationListActivity::class.java)
            startActivity(inte)
        }
        continuingEdu.resourceId = com.ixvaza.firehousescheduler.R.layout.form_input_list_item
        myCatalog.addInput(continuingEdu)

        return form
    }

}
