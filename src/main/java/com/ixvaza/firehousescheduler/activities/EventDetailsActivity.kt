/*
 * Shows one stored event, found through the "eventId" extra and optionally narrowed to a single
 * occurrence by start and end millis extras, and lets the user delete or edit it. onCreate loads
 * the entity into eventObject and wires the delete button. onResume then either renders
 * eventObject into the views or finishes when nothing was loaded. Editing opens EventEditActivity
 * for a result: onActivityResult rebuilds eventObject on result 1001 and finishes on 1002. A
 * successful delete posts EventsUpdated for the event's calendar on the shared event bus, then
 * closes the screen.
 */
package com.ixvaza.firehousescheduler.activities

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.databinding.ActivityEventDetailsBinding
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import org.joda.time.DateTime

class EventDetailsActivity : BaseActivity() {
    /**
     * Null until onCreate finds the entity, and set back to null when the editor reports a
     * deletion. onResume relies on that null to finish, while every other use asserts non-null
     * with !!.
     */
    private var eventObject: SchedulerEventObject? = null
    private lateinit var binding: ActivityEventDetailsBinding

    companion object {
        /**
         * Request code that startActivityForResult sends and onActivityResult matches. It is
         * compared against requestCode, not against the result codes 1001 and 1002.
         */
        val ACTIVITY_REQUEST_EDIT_EVENT = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventDetailsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Event Details"

        val bundle = intent.extras
        if (bundle != null) {
            // Bundle.getLong gives 0 for a missing key. Because the cast is to a nullable type, a
            // missing row leaves eventObject null, and onResume then finishes.
            val eventEntity =
                Repository(EventEntity::class).find(bundle.getLong("eventId")) as EventEntity?
            if (eventEntity != null) {
                // calendar.get()!! requires the stored event to have a calendar, and throws
                // otherwise.
                eventObject = SchedulerEventObject(
                    eventEntity, SchedulerCalendarObject(eventEntity.calendar.get()!!)
                )

                val occurrenceStartDateMillis = bundle.getLong("occurrenceStartDateMillis")
                val occurrenceEndDateMillis = bundle.getLong("occurrenceEndDateMillis")
                // Both values must be non-zero before they count as a specific occurrence. A zero
                // in either, including an absent key, leaves the occurrence dates unset.
                if (occurrenceStartDateMillis != 0L && occurrenceEndDateMillis != 0L) {
                    eventObject!!.occurrenceStartDate = DateTime(occurrenceStartDateMillis)
                    eventObject!!.occurrenceEndDate = DateTime(occurrenceEndDateMillis)
                }
            }
        }

        // Removal runs only inside the callback lambda passed to Util.showAlert for this
        // confirmation.
        binding.deleteButton.setOnClickListener {
            Util.showAlert(this, "Delete Event", "Are you sure you wish to delete this event?", true, { _, _ ->
                if (eventObject!!.hasRecurrenceRules()) {
                    // Repeating events ask which span to remove. Index 0 maps to ThisEvent and 1
                    // maps to FutureEvents; any other index returns from the item listener without
                    // removing anything.
                    AlertDialog.Builder(this)
                        .setTitle("This is a repeating event")
                        .setItems(arrayOf("Delete This Event Only", "Delete All Future Events")) { _, which ->
                            val span: CalendarService.CalendarSpan = when (which) {
                                0 -> CalendarService.CalendarSpan.ThisEvent
                                1 -> CalendarService.CalendarSpan.FutureEvents
                                else -> return@setItems
                            }

                            // The first lambda is the success path, which goes through onDelete.
                            // The trailing lambda is the failure path: it shows an error and keeps
                            // this screen open.
                            CalendarService.sharedInstance.removeEvent(eventObject!!, span, {
                                onDelete()
                            }) {
                                Util.showAlert(this, "Error", "There was an error deleting this event")
                            }
                        }
                        .setNeutralButton("Cancel", null)
                        .show()
                } else {
                    // Non-repeating events are removed with ThisEvent directly, without asking a
                    // second question.
                    CalendarService.sharedInstance.removeEvent(
                        eventObject!!, CalendarService.CalendarSpan.ThisEvent, { onDelete() }
                    ) {
                        Util.showAlert(this, "Error", "There was an error deleting this event")
                    }
                }
            })
        }
    }

    /**
     * Posts EventsUpdated carrying the event's calendar object so bus subscribers can refresh,
     * then closes the screen. eventObject must still be non-null when this runs.
     */
    private fun onDelete() {
        EventBusService.sharedInstance.eventBus.post(
            EventsUpdated(
                eventObject!!.schedulerCalendarObject
            )
        )

        finish()
    }

    /**
     * Rendering lives here rather than in onCreate. On return from the editor, onActivityResult
     * runs before onResume, so a replaced eventObject is redrawn here.
     */
    override fun onResume() {
        super.onResume()
        if (eventObject == null) {
            finish()
        } else {
            updateEventDetails()
        }
    }

    private fun updateEventDetails() {
        binding.eventTitleTextView.text = eventObject!!.title

        val eventDetails = mutableListOf<String>()

        val startDate = eventObject!!.startDate
        val endDate = eventObject!!.endDate
        // When DateUtils reports a positive day count, start and end get separate "from" and "to"
        // lines. All-day events show dates only; timed events show the time and then the long
        // date.
        if (DateUtils.numberOfDaysBetween(startDate, endDate) > 0) {
            if (eventObject!!.isAllDay) {
                eventDetails.add("from " + DateUtils.formatDate(eventObject!!.startDate, DateUtils.DATE_FORMAT_LONG))
                eventDetails.add("to " + DateUtils.formatDate(eventObject!!.endDate, DateUtils.DATE_FORMAT_LONG))
            } else {
                eventDetails.add("from " +
                        DateUtils.formatTime(eventObject!!.startDate) + " " +
                        DateUtils.formatDate(eventObject!!.startDate, DateUtils.DATE_FORMAT_LONG)
                )
                eventDetails.add("to " +
                        DateUtils.formatTime(eventObject!!.endDate) + " " +
                        DateUtils.formatDate(eventObject!!.endDate, DateUtils.DATE_FORMAT_LONG)
                )
            }
        } else {
            // A same-day event gets one long-date line, plus a time line unless it is all-day. For
            // example, a timed event from 09:00 to 17:00 yields the date line and then "from 09:00
            // to 17:00", in DateUtils' time format.
            eventDetails.add(
                DateUtils.formatDate(eventObject!!.startDate, DateUtils.DATE_FORMAT_LONG).toString()
            )

            if (!eventObject!!.isAllDay) {
                eventDetails.add("from " +
                        DateUtils.formatTime(eventObject!!.startDate) +
                        " to " +
                        DateUtils.formatTime(eventObject!!.endDate)
                )
            }
        }

        // The recurrence description is added only when the entity carries a recurrence object.
        if (eventObject!!.eventEntity.recurrenceObject != null) {
            eventDetails.add(eventObject!!.recurrenceDescription)
        }

        if (eventObject!!.isAllDay) {
            eventDetails.add("All day")
        }

        // Each collected piece becomes its own line, so the order of the adds above is the order
        // shown.
        binding.eventDetailsTextView.text = eventDetails.joinToString("\n")

        val typeBuilder = SpannableStringBuilder()
        typeBuilder.append(eventObject!!.subtitle)
        val eventType = eventObject!!.eventEntity.eventType.get()
        // A null event type fails the == true test, so the hours line is appended only for a type
        // that exists and has hasStatistics set.
        if (eventType?.hasStatistics == true) {
            typeBuilder.append("\n")
            typeBuilder.append(eventObject!!.getHoursDescription())
        }
        // Set as SPANNABLE so the builder's content is kept as a spannable buffer.
        binding.eventTypeTextView.setText(typeBuilder, TextView.BufferType.SPANNABLE)

        val contactName = eventObject!!.contactName
        // The contact title and value are shown or hidden together, so the label never appears
        // without a name.
        if (contactName != null) {
            binding.contactTextView.text = contactName
            binding.contactTitleTextView.visibility = View.VISIBLE
            binding.contactTextView.visibility = View.VISIBLE
        } else {
            binding.contactTitleTextView.visibility = View.GONE
            binding.contactTextView.visibility = View.GONE
        }

        binding.calendarCircleView.circleColor = eventObject!!.calendar.color
        binding.calendarNameTextView.text = eventObject!!.calendar.title

        // Notes that are an empty string hide both the notes heading and the notes body.
        if (eventObject!!.notes.isNotEmpty()) {
            binding.notesTitle.visibility = View.VISIBLE
            binding.notesTextView.visibility = View.VISIBLE
            binding.notesTextView.text = eventObject!!.notes
        } else {
            binding.notesTitle.visibility = View.GONE
            binding.notesTextView.visibility = View.GONE
        }

        val alertDescription1 = eventObject!!.alertDescription
        val alertDescription2 = eventObject!!.alert2Description

        // Either alert description may be null. filterNotNull keeps only the present ones, so one
        // alert gives one line and two alerts give two lines joined by a newline.
        if (alertDescription1 != null || alertDescription2 != null) {
            val alertString = listOf(alertDescription1, alertDescription2).filterNotNull().joinToString("\n")
            binding.alertTextView.text = alertString
            binding.alertTitleTextView.visibility = View.VISIBLE
            binding.alertTextView.visibility = View.VISIBLE
        } else {
            binding.alertTitleTextView.visibility = View.GONE
            binding.alertTextView.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_generic_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Passes the id and the displayed startDate and endDate as millis, under the same keys
        // that onCreate reads.
        if (item.itemId == R.id.editButton) {
            val intent = Intent(this, EventEditActivity::class.java)
            intent.putExtra("eventId", eventObject!!.eventEntity.id)
            intent.putExtra("occurrenceStartDateMillis", eventObject!!.startDate.millis)
            intent.putExtra("occurrenceEndDateMillis", eventObject!!.endDate.millis)
            @Suppress("DEPRECATION")
            startActivityForResult(intent, ACTIVITY_REQUEST_EDIT_EVENT)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_REQUEST_EDIT_EVENT) {
            // 1001: the event was edited, 1002: the event was deleted
            if (resultCode == 1001) {
                // Result 1001 reloads the entity by the current id so saved changes show. The
                // non-null cast throws if the row no longer exists.
                val entity =
                    Repository(EventEntity::class).find(eventObject!!.eventEntity.id!!) as EventEntity
                eventObject = SchedulerEventObject(
                    entity, SchedulerCalendarObject(entity.calendar.get()!!)
                )

                if (data != null) {
                    val bundle = data.extras
                    if (bundle != null) {
                        // A non-zero eventId in the returned extras replaces the reload with that
                        // entity. A value of 0, which includes an absent key, keeps the reload.
                        if (bundle.getLong("eventId") != 0L) {
                            val entity2 = Repository(EventEntity::class).find(
                                bundle.getLong("eventId")
                            )!! as EventEntity

                            eventObject = SchedulerEventObject(
                                entity2,
                                SchedulerCalendarObject(entity2.calendar.get()!!))
                        }

                        val occurrenceStartDateMillis = bundle.getLong("occurrenceStartDateMillis")
                        val occurrenceEndDateMillis = bundle.getLong("occurrenceEndDateMillis")
                        // Same rule as in onCreate: the occurrence dates are applied only when
                        // both millis values are non-zero.
                        if (occurrenceStartDateMillis != 0L && occurrenceEndDateMillis != 0L) {
                            eventObject!!.occurrenceStartDate = DateTime(bundle.getLong("occurrenceStartDateMillis"))
                            eventObject!!.occurrenceEndDate = DateTime(bundle.getLong("occurrenceEndDateMillis"))
                        }
                    }
                }
            } else if (resultCode == 1002) {
                // Result 1002 clears eventObject before finishing, so no later render uses the
                // removed event.
                eventObject = null
                finish()
            }
        }

        // The superclass is still called for every request and result code once the handling above
        // is done.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
