/*
 * Lists the month totals of one year for an event type, opened from a year row in
 * StatTotalsActivity. onCreate resolves the event type and the contact from their intent ids, and
 * loads the YearTotals object from KeyValueStore by GUID. If that object is missing, the activity
 * finishes at once. Otherwise the form is attached synchronously. createForm adds a "View All"
 * button for the whole year plus one row per month. Each of these opens SchedulerEventListActivity
 * with a date range built from the year and month strings. The screen closes on EventsUpdated.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.google.common.eventbus.Subscribe
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.eventtotals.YearTotals
import com.ixvaza.firehousescheduler.data.KeyValueStore
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.services.EventBusService
import org.joda.time.DateTime

class StatTotalsMonthActivity : FormActivity() {

    var contact: ContactEntity? = null
    lateinit var eventType: EventTypeEntity
    /**
     * year is a numeric string; the button converts it to an Int with toInt, so a non-numeric
     * value would fail there.
     */
    lateinit var yearTotals: YearTotals
    var inputs: MutableList<InfoInput> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_edit)
        EventBusService.sharedInstance.eventBus.register(this)

        val extras = intent.extras
        if (extras != null) {
            eventType = Repository(EventTypeEntity::class).find(extras.getLong("eventTypeId")) as EventTypeEntity
            // A missing or expired GUID ends the activity before any form is built; the bus
            // registration above is still undone in onDestroy.
            yearTotals = KeyValueStore.sharedInstance
                .get(extras.getString("yearTotalsGUID", "")) as YearTotals? ?: run {
                    finish()
                    return
                }
            // The year string becomes the title, e.g. "2024".
            title = yearTotals.year
            contact = Repository(ContactEntity::class).find(
                extras.getLong("contactId")
            ) as ContactEntity?
        }

        val activityGenericEdit = findViewById<FrameLayout>(R.id.activity_generic_edit)
        activityGenericEdit.removeAllViews()
        attachForm(activityGenericEdit)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    override fun createForm(): Form {
        val form = Form(this, layoutInflater)

        val buttonSection = FormSection("", form)
        buttonSection.hidesHeader = true
        form.addSection(buttonSection)
        val viewAll = if (contact == null) {
            "View All ${yearTotals.year} ${eventType.name}"
        } else {
            "View All ${yearTotals.year} ${eventType.name} w/ ${contact!!.name}"
        }
        val button = ButtonInput(viewAll, 0)
        // withYear keeps today's month and day, and DateUtils then widens that date to the first
        // and last day of the chosen year.
        button.onClick = {
            val intent = Intent(this, SchedulerEventListActivity::class.java)
            val jan1 = DateTime().withYear(yearTotals.year.toInt())
            intent.putExtra("startDateMillis", DateUtils.firstDayOfYear(jan1).millis)
            val dec31st = DateTime().withYear(yearTotals.year.toInt())
            intent.putExtra("endDateMillis", DateUtils.lastDayOfYear(dec31st).millis)
            intent.putExtra("eventTypeId", eventType.id)
            if (contact != null) {
                intent.putExtra("contactId", contact!!.id)
            }
            startActivity(intent)
        }
        buttonSection.addInput(button)

        val section = FormSection(eventType.name!!, form, "No Totals")
        section.showDividers = true
        form.addSection(section)
        // Rows keep the order of yearTotals.months and are not sorted.
        for (totals in yearTotals.months) {
            val row = InfoInput(totals.month, 0)
            Util.assignInfoInputValueForEventType(row, eventType, totals.totals)
            // For month "March" and year "2024", firstDay is "March, 01 2024", parsed with "MMMM,
            // dd Y". The month must be a full name the parser accepts, because startDate is
            // force-unwrapped.
            row.onClick = {
                val intent = Intent(this, SchedulerEventListActivity::class.java)

                val firstDay = String.format("%s, 01 %s", totals.month, yearTotals.year)
                val startDate: DateTime? = DateUtils.parseDate(firstDay, "MMMM, dd Y")
                val endDate = DateUtils.lastDayOfMonth(startDate!!)
                intent.putExtra("eventTypeId", eventType.id)
                intent.putExtra("startDateMillis", startDate.millis)
                intent.putExtra("endDateMillis", endDate.millis)
                if (contact != null) {
                    intent.putExtra("contactId", contact!!.id)
                }
                startActivity(intent)
            }
            section.addInput(row)
        }

        return form
    }

    @Subscribe
    fun onEventUpdated(event: EventsUpdated) {
        // Closes on any event change, just as StatTotalsActivity does, so stale month totals are
        // not shown.
        finish()
    }
}
