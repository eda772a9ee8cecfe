/*
 * Shows the occurrences of the active scheduler calendar in a date range, optionally narrowed to
 * one event type and one contact, and opens a detail screen for a tapped row. onCreate reads the
 * range, type and contact from the intent extras, then refreshEventList loads and filters
 * occurrences on a background thread. It swaps the result into the shared events list on the UI
 * thread and notifies the adapter, which reads rows from that list by position. The activity
 * registers with the event bus in onCreate and unregisters in onDestroy; an EventsUpdated
 * notification closes the screen rather than reloading it.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.google.common.eventbus.Subscribe
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.databinding.ActivityEventListBinding
import com.ixvaza.firehousescheduler.events.EventsUpdated
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

import org.joda.time.DateTime

class SchedulerEventListActivity : BaseActivity() {

    private lateinit var binding: ActivityEventListBinding

    /**
     * Null means no type filter; otherwise only occurrences whose event type id matches are kept.
     */
    var eventType: EventTypeEntity? = null

    // 0 when no "contactId" extra is given: no contact filter.
    var contactId = 0L

    /**
     * Replaced only on the UI thread inside refreshEventList, so the adapter never sees a list
     * that is half built.
     */
    var events: List<EventObject> = listOf()

    /**
     * Defaults cover the epoch up to five years after the activity was created; the
     * "startDateMillis" and "endDateMillis" extras override either bound.
     */
    var startDate: DateTime = DateUtils.epoch()
    var endDate: DateTime = DateTime().plusYears(5)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This registration is paired with the unregister call in onDestroy.
        EventBusService.sharedInstance.eventBus.register(this)

        this.title = "Events"

        binding.listView.adapter = EventListAdapter()

        // This text is visible only when the loaded list is empty; refreshEventList toggles the
        // header and the list after each load.
        binding.sectionHeader.sectionHeader.text = "No Events"

        val bundle = intent.extras

        if (bundle != null) {
            startDate = DateTime(bundle.getLong("startDateMillis", startDate.millis))
            endDate = DateTime(bundle.getLong("endDateMillis", endDate.millis))

            // getLong returns 0 when the key is absent, so the lookup runs even without a type
            // extra; a null result leaves eventType null and disables the type filter.
            val eventTypeId = bundle.getLong("eventTypeId")
            val eventTypeRepository = Repository(EventTypeEntity::class)
            val eventType = eventTypeRepository.find(eventTypeId)
            this.eventType = eventType as EventTypeEntity?
            contactId = bundle.getLong("contactId")
        }

        refreshEventList()
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBusService.sharedInstance.eventBus.unregister(this)
    }

    private inner class EventListAdapter : BaseAdapter() {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // A recycled row is reused when one is given; a new row is inflated with attach set to
            // false, because the ListView adds the row itself.
            val view =
                convertView
                    ?: layoutInflater.inflate(
                        R.layout.list_item_scheduler_event,
                        parent,
                        false
                    )

            // Every row reads fields of SchedulerEventObject, so the list is expected to hold only
            // that subtype.
            val event = events[position] as SchedulerEventObject

            val startDateTextView = view.findViewById<TextView>(R.id.startDateTextView)
            val startTimeTextView = view.findViewById<TextView>(R.id.startTimeTextView)
            val endDateTextView = view.findViewById<TextView>(R.id.endDateTextView)
            val endTimeTextView = view.findViewById<TextView>(R.id.endTimeTextView)
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            val subtitleTextView = view.findViewById<TextView>(R.id.subtitleTextView)
            val notesTextView = view.findViewById<TextView>(R.id.notesTextView)
            val colorCodeView = view.findViewById<View>(R.id.separator)

            colorCodeView.setBackgroundColor(event.color)

            startDateTextView.text =
                DateUtils.formatDate(
                    event.startDate,
                    DateUtils.DATE_FORMAT_MEDIUM
                )
            startTimeTextView.text =
                DateUtils.formatTime(event.startDate)
            endDateTextView.text =
                DateUtils.formatDate(
                    event.endDate,
                    DateUtils.DATE_FORMAT_MEDIUM
                )
            endTimeTextView.text =
                DateUtils.formatTime(event.endDate)
            titleTextView.text = event.title

            // For example, subtitle "Shift A", contact "B" and a type with statistics give "Shift
            // A (B) | " followed by the hours description.
            val subtitleBuilder = SpannableStringBuilder()

            subtitleBuilder.append(event.subtitle)
            if (event.contactName != null) {
                subtitleBuilder.append(" (" + event.contactName + ")")
            }

            // Hours are appended only when the occurrence has an event type and that type has
            // statistics.
            val eventType = event.eventEntity.eventType.get() as EventTypeEntity?
            if (eventType != null) {
                if (eventType.hasStatistics) {
                    subtitleBuilder.append(" | ")
                    subtitleBuilder.append(event.getHoursDescription())
                }
            }

            subtitleTextView.setText(subtitleBuilder, TextView.BufferType.SPANNABLE)

            notesTextView.text = event.notes

            // The listener is reset on every bind, so a recycled row opens its current occurrence.
            // The start and end millis identify that occurrence alongside the event id.
            view.setOnClickListener {
                val intent = Intent(
                    this@SchedulerEventListActivity,
                    EventDetailsActivity::class.java
                )

                intent.putExtra("eventId", event.eventId.toLong())
                intent.putExtra("occurrenceStartDateMillis", event.startDate.millis)
                intent.putExtra("occurrenceEndDateMillis", event.endDate.millis)

                startActivity(intent)
            }

            return view
        }

        override fun getItem(position: Int): Any {
            return events[position]
        }

        /**
         * The position serves as the id, so ids change whenever the list is reloaded.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return events.size
        }
    }

    private fun refreshEventList() {
        // The dialog cannot be cancelled and stays up until the UI-thread block below dismisses
        // it.
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Calculating")
        progressDialog.setCancelable(false)
        progressDialog.show()

        object : AsyncTask<Void, Void, Void>() {
            protected override fun doInBackground(vararg params: Void): Void? {
                // The !! requires an active scheduler calendar; without one, the background task
                // throws.
                val newEvents = CalendarService.sharedInstance.getEventsForCalendar(
                    this@SchedulerEventListActivity,
                    CalendarService.sharedInstance.activeSchedulerCalendar!!,
                    startDate,
                    endDate
                )
                    .toList()
                    // Keep events of the selected type (if any) that start on or after the start day
                    .filter {event ->
                        val date = DateUtils.beginningOfDay(startDate)
                        // Both dates are cut to the start of their day, so an occurrence on the
                        // start day is kept even if it begins before startDate's time of day.
                        val eventStartDate = DateUtils.beginningOfDay(event.startDate)

                        var matchesEventType = true

                        if (eventType != null) {
                            // An occurrence without an event type yields a null id, so it fails
                            // any type filter.
                            val actualEventTypeId = (event as SchedulerEventObject).eventEntity.eventType.get()?.id
                            matchesEventType = (actualEventTypeId == eventType!!.id)
                        }

                        // A contactId of 0 skips this check; otherwise the entity's contactId must
                        // equal it exactly.
                        if (contactId != 0L) matchesEventType = matchesEventType && (event as SchedulerEventObject).eventEntity.contactId == contactId
                        // The isBefore-or-isEqual test means the occurrence's day must not be
                        // earlier than the start day.
                        matchesEventType && (date.isBefore(eventStartDate) || date.isEqual(eventStartDate))
                    }
                    .sortedBy { event -> event.startDate }

                // Results are posted with runOnUiThread rather than onPostExecute; the events
                // field and the views are touched only here.
                this@SchedulerEventListActivity.runOnUiThread {
                    events = newEvents
                    binding.sectionHeader.sectionHeader.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                    binding.listView.visibility = if (events.isEmpty()) View.GONE else View.VISIBLE
                    (binding.listView.adapter as EventListAdapter).notifyDataSetChanged()

                    progressDialog.dismiss()
                }
                // The Void result is never used.
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Any EventsUpdated notification finishes the activity instead of refreshing the list.
     */
    @Subscribe
    public fun onEventUpdated(event: EventsUpdated) {
        finish()
    }
}
