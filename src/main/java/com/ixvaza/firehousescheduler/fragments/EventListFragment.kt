/*
 * Shows one day's events from the visible calendars as a list, or a tap-to-add message when there
 * are none, and passes close and add-event taps to a host listener. The day arrives as a formatted
 * string argument from newInstance and is parsed in onCreate. It then drives the header, the query
 * range and each row's time labels. onCreateView binds the views, and loadEvents runs on every
 * onResume and on refreshEvents. loadEvents shows the spinner, queries CalendarService, refills
 * the shared events list and then shows either the list or the message. The adapter and the tap
 * handler both index into that same list.
 */
package com.ixvaza.firehousescheduler.fragments

import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.CalendarContract
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.DeviceEventObject
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject

import org.joda.time.DateTime

class EventListFragment : Fragment() {

    /**
     * Callbacks the host supplies through interactionListener; every button tap is ignored while
     * it is null.
     */
    interface FragmentInteractionListener {
        fun onCloseButtonClicked()
        fun onAddEventButtonClicked(date: DateTime)
    }

    companion object {
        /**
         * The date is stored as text under "viewDate" in the fragment arguments, and onCreate
         * parses it back with DateUtils.parseDate.
         */
        fun newInstance(viewDate: DateTime): EventListFragment {
            val fragment = EventListFragment()
            val bundle = Bundle()
            bundle.putString("viewDate", DateUtils.formatDate(viewDate))
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Not kept in the arguments, so a newly constructed instance has a null listener until the
     * host assigns one.
     */
    var interactionListener: FragmentInteractionListener? = null

    /**
     * Defaults to the current time; onCreate keeps that default when the argument is missing or
     * parseDate returns null.
     */
    private var viewDate: DateTime = DateTime()

    private lateinit var eventListView: ListView
    private lateinit var noEventsMessage: LinearLayout
    private lateinit var eventListProgressBar: ProgressBar
    /**
     * Shared by loadEvents, the item click handler and the adapter; list positions are indexes
     * into it.
     */
    private val events = ArrayList<EventObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, for example when the fragment is built without newInstance, viewDate
        // stays at the current time.
        if (arguments != null) {
            val viewDate = DateUtils.parseDate(requireArguments().getString("viewDate"))
            this.viewDate = viewDate ?: DateTime()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_event_list, container, false)

        val headerTitle = view.findViewById<TextView>(R.id.headerTitle)
        val addEventButton = view.findViewById<ImageButton>(R.id.addEventButton)
        val closeButton = view.findViewById<Button>(R.id.closeButton)
        eventListView = view.findViewById(R.id.eventList)
        noEventsMessage = view.findViewById(R.id.noEventsMessage)
        eventListProgressBar = view.findViewById(R.id.eventListProgressBar)

        // Both start hidden because loadEvents, run from onResume, decides which one appears.
        eventListView.visibility = View.GONE
        noEventsMessage.visibility = View.GONE

        closeButton.setOnClickListener {
            interactionListener?.onCloseButtonClicked()
        }

        addEventButton.setOnClickListener {
            interactionListener?.onAddEventButtonClicked(viewDate)
        }

        // Tapping the empty-day message acts like the add button and offers a new event on the
        // shown day.
        noEventsMessage.setOnClickListener {
            interactionListener?.onAddEventButtonClicked(viewDate)
        }

        headerTitle.text = DateUtils.formatDate(viewDate)

        // Comparing day starts makes any time on today's date count; e.g. viewDate today at 08:00
        // and now at 17:30 both map to 00:00 today, so the header turns red.
        if (DateUtils.beginningOfDay(viewDate) == DateUtils.beginningOfDay(DateTime())) {
            headerTitle.setTextColor(Color.RED)
        }

        // Hidden here because loadEvents shows it again just before it queries.
        eventListProgressBar.visibility = View.GONE

        return view
    }

    /**
     * Reloading on every resume picks up events that changed while another screen was in front.
     */
    override fun onResume() {
        super.onResume()

        loadEvents()
    }

    /**
     * Lets the host reload the list without a lifecycle change.
     */
    fun refreshEvents() {
        loadEvents()
    }

    /**
     * Must not run before onCreateView, since it touches lateinit views. The query spans
     * beginningOfDay to endOfDay of viewDate, and both callbacks hide the spinner again.
     */
    private fun loadEvents() {
        eventListProgressBar.visibility = View.VISIBLE
        eventListView.visibility = View.GONE
        noEventsMessage.visibility = View.GONE

        CalendarService.sharedInstance.getEventsForVisibleCalendars(
            DateUtils.beginningOfDay(viewDate),
            DateUtils.endOfDay(viewDate),
            object : CalendarService.EventListQueryListener {
                override fun onSuccess(events: List<EventObject>) {
                    // Events returned for the day's range can still be marked hidden for this day
                    // by shouldHideFromDay; only the rest are listed.
                    val visibleEvents = events.filter { !it.shouldHideFromDay(viewDate) }

                    // The qualifier is needed because the callback parameter is also named events.
                    // The field list is refilled in place, so the adapter and click handler read
                    // the new contents.
                    this@EventListFragment.events.clear()
                    this@EventListFragment.events.addAll(visibleEvents)

                    val eventCount = this@EventListFragment.events.size

                    if (eventCount > 0) {
                        // A fresh adapter is set on each load, after the list has been filled.
                        eventListView.adapter = EventListViewAdapter()

                        eventListView.setOnItemClickListener { _, _, position, _ ->
                            val eventObject = this@EventListFragment.events[position]
                            // Device events open in the system calendar through ACTION_VIEW on the
                            // event's content URI, with begin and end times. Scheduler events open
                            // EventDetailsActivity. Any other type does nothing.
                            if (eventObject is DeviceEventObject) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                val uri = CalendarContract.Events.CONTENT_URI
                                intent.data = ContentUris.withAppendedId(uri, eventObject.eventId.toLong())
                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventObject.startDate.millis)
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventObject.endDate.millis)
                                startActivity(intent)
                            } else if (eventObject is SchedulerEventObject) {
                                val intent = Intent(activity, EventDetailsActivity::class.java)
                                // The id is sent as a Long, and the occurrence start and end as
                                // epoch milliseconds.
                                intent.putExtra("eventId", eventObject.eventId.toLong())
                                intent.putExtra("occurrenceStartDateMillis", eventObject.startDate.millis)
                                intent.putExtra("occurrenceEndDateMillis", eventObject.endDate.millis)
                                startActivity(intent)
                            }
                        }

                        eventListProgressBar.visibility = View.GONE
                        eventListView.visibility = View.VISIBLE
                        noEventsMessage.visibility = View.GONE
                    } else {
                        // Reached when nothing is left after filtering, including when every
                        // returned event was hidden.
                        eventListProgressBar.visibility = View.GONE
                        eventListView.visibility = View.GONE
                        noEventsMessage.visibility = View.VISIBLE
                    }
                }

                // This prints the trace, hides the spinner and shows the empty message.
                override fun onError(error: Exception) {
                    error.printStackTrace()
                    // Because errors reuse the empty-day view, a failed query looks the same as a
                    // day with no events.
                    eventListProgressBar.visibility = View.GONE
                    eventListView.visibility = View.GONE
                    noEventsMessage.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Inner, so it reads the fragment's events and viewDate directly. Item ids are positions, so
     * an id names a different event after a reload reorders the list.
     */
    inner class EventListViewAdapter : BaseAdapter() {
        override fun getCount() : Int {
            return events.size
        }

        override fun getItem(position: Int): Any {
            return events[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every field below is cleared or overwritten for each position.
            val rowView = convertView ?: activity!!.layoutInflater.inflate(R.layout.list_item_event, parent, false)

            val startDateTextView = rowView.findViewById<TextView>(R.id.startDateTextView)
            val endDateTextView = rowView.findViewById<TextView>(R.id.endDateTextView)
            val titleTextView = rowView.findViewById<TextView>(R.id.titleTextView)
            val subtitleTextView = rowView.findViewById<TextView>(R.id.subtitleTextView)
            val notesTextView = rowView.findViewById<TextView>(R.id.notesTextView)
            val separator = rowView.findViewById<View>(R.id.separator)

            val eventObject = events[position]

            // Cleared first because several branches set only one label or none, and a recycled
            // row could otherwise keep another event's times.
            startDateTextView.text = ""
            endDateTextView.text = ""
            separator.setBackgroundColor(eventObject.color)

            if (eventObject.isAllDay) {
                startDateTextView.text = "all-day"
            } else {
                val beginningOfStartDate = DateUtils.beginningOfDay(eventObject.startDate)
                val beginningOfEndDate = DateUtils.beginningOfDay(eventObject.endDate)
                // Multi-day event. If it covers the whole viewed day it shows "all-day". If it
                // starts that day it shows the start time, plus the end when
                // Util.showEndTimeOnDate allows. If it ends that day it shows "ENDS" and the end
                // time. E.g. 22:00 Mon to 06:00 Tue, viewed on Tue, gives "ENDS" and 06:00. When
                // no case matches, both labels stay blank.
                if (beginningOfStartDate != beginningOfEndDate) {
                    // The comparisons are strict, so an event starting exactly at the day's start
                    // falls through to the starts-today branch.
                    if (eventObject.startDate.isBefore(DateUtils.beginningOfDay(viewDate)) && eventObject.endDate.isAfter(DateUtils.endOfDay(viewDate))) {
                        startDateTextView.text = "all-day"
                    } else {
                        if (beginningOfStartDate == DateUtils.beginningOfDay(viewDate)) {
                            startDateTextView.text = DateUtils.formatTime(eventObject.startDate)
                            if (Util.showEndTimeOnDate(eventObject.endDate, viewDate)) {
                                endDateTextView.text = DateUtils.formatTime(eventObject.endDate)
                            }
                        } else if (beginningOfEndDate == DateUtils.beginningOfDay(viewDate)) {
                            startDateTextView.text = "ENDS"
                            endDateTextView.text = DateUtils.formatTime(eventObject.endDate)
                        }
                    }
                } else {
                    // Same-day event: shows the start time, and shows the end time too unless the
                    // event has zero length.
                    startDateTextView.text = DateUtils.formatTime(eventObject.startDate)
                    if (eventObject.startDate != eventObject.endDate) {
                        endDateTextView.text = DateUtils.formatTime(eventObject.endDate)
                    }
                }
            }

            titleTextView.text = eventObject.title

            // Builds "subtitle (contact) | hours". The contact is added only when it is not null,
            // and the hours only when eventType.get() gives a type with hasStatistics.
            val subtitleSpan = SpannableStringBuilder()
            subtitleSpan.append(eventObject.subtitle)
            if (eventObject is SchedulerEventObject) {
                if (eventObject.contactName != null) {
                    subtitleSpan.append(" (${eventObject.contactName})")
                }

                val eventType = eventObject.eventEntity.eventType.get()
                if (eventType != null && eventType.hasStatistics) {
                    subtitleSpan.append(" | ")
                    subtitleSpan.append(eventObject.getHoursDescription())
                }
            }

            subtitleTextView.setText(subtitleSpan, TextView.BufferType.SPANNABLE)

            // Notes appear only for scheduler events with non-empty notes; otherwise the view is
            // emptied and hidden so a recycled row shows no old notes.
            if (eventObject is SchedulerEventObject && eventObject.notes.isNotEmpty()) {
                notesTextView.text = eventObject.notes
                notesTextView.visibility = View.VISIBLE
            } else {
                notesTextView.text = null
                notesTextView.visibility = View.GONE
            }

            return rowView
        }

    }
}
