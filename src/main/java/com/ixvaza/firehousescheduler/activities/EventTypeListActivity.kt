/*
 * Shows the active scheduler calendar's event types as a form of switches, split into a custom
 * section and a system section. Each switch turns its type on or off and saves it at once, while
 * tapping a row or the add menu item opens EventTypeEditActivity. onCreate inflates the generic
 * edit layout and attaches a form to its frame. onResume empties that frame and attaches a form
 * again, so changes made in the editor show on return. With no active calendar, createForm returns
 * a form with no sections and shows an alert that closes the activity.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.databinding.ActivityGenericEditBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormActivity
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.SwitchInput
import com.ixvaza.firehousescheduler.services.CalendarService

class EventTypeListActivity : FormActivity() {

    private lateinit var binding: ActivityGenericEditBinding
    private lateinit var formView: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGenericEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        formView = findViewById(R.id.activity_generic_edit)
        attachForm(formView)
    }

    override fun onResume() {
        super.onResume()
        formView.removeAllViews()
        attachForm(formView)
    }

    override fun createForm(): Form {
        val context = this
        val form = Form(context, layoutInflater)

        // Null both when no active scheduler calendar is set and when that calendar has no
        // calendarEntity; either case falls to the alert branch.
        val schedulerCalendar = CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity
        if (schedulerCalendar != null) {
            val sharedCalendarsSection =
                FormSection(
                    title = "Custom Event Types",
                    parent = form
                )
            sharedCalendarsSection.showDividers = true

            val sysCalendarsSection =
                FormSection(
                    title = "System Event Types",
                    parent = form
                )
            sysCalendarsSection.showDividers = true

            form.addSection(sharedCalendarsSection)
            form.addSection(sysCalendarsSection)

            // Every event type is loaded, then sorted by name in memory. sortedBy puts a null name
            // first, and such a type gets an empty label below.
            val eventTypes = schedulerCalendar.eventTypes.select().all().sortedBy { it.name }
            eventTypes.forEach { eventType ->

                val input = SwitchInput(eventType.name ?: "")
                // userInfo carries the entity with the input, though the callbacks below capture
                // eventType directly.
                input.userInfo = eventType
                input.initialValue = eventType.isEnabled
                input.onClick = { _, switch ->
                    // Only open the editor when the row itself, not the switch, was tapped
                    if (switch == null) {
                        val intent = Intent(context, EventTypeEditActivity::class.java)
                        // The id tells the editor which existing type to open; both add paths
                        // leave it out.
                        intent.putExtra("id", eventType.id)
                        startActivity(intent)
                    }
                }
                // Each toggle writes to the entity and saves it immediately, with no confirm step.
                // The cast relies on SwitchInput reporting a Boolean.
                input.onChange = { _, newValue ->
                    eventType.isEnabled = newValue as Boolean
                    eventType.save()
                }

                if (eventType.isSystemType) {
                    sysCalendarsSection.addInput(input)
                } else {
                    sharedCalendarsSection.addInput(input)
                }
            }

            // This is checked after the loop, so the placeholder appears only when no custom types
            // exist. For example, three system types and no custom ones leave the custom section
            // with just the add button.
            if (sharedCalendarsSection.inputs.size == 0) {
                val input = ButtonInput("Add a Custom Event Type")
                input.resourceId = R.layout.form_input_button_list_item
                input.onClick = {
                    val intent = Intent(context, EventTypeEditActivity::class.java)
                    startActivity(intent)
                }
                sharedCalendarsSection.addInput(input)
            }
        } else {
            // finish runs only once the user taps OK; until then the empty form stays attached.
            Util.showAlert(context, "Error", "You have not set up an active calendar", onOK = { _, _ ->
                finish()
            })
        }

        return form
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.addButton) {
            val intent = Intent(this, EventTypeEditActivity::class.java)
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /**
     * Tells the base activity that this screen depends on an active scheduler calendar.
     */
    override fun requiresActiveSchedulerCalendar(): Boolean {
        return true
    }
}
