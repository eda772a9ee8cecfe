/*
 * Supplies the rows of the widget's event list for one day. onCreate reads the calendar id and the
 * day from the adapter intent. onDataSetChanged gathers that day's events from the visible device
 * calendars and the scheduler calendar into one array, and getCount and getViewAt render from that
 * array. onCreate must run before onDataSetChanged, because schedulerCalendar is lateinit and is
 * only set there. Each row carries a fill-in intent that the provider's template turns into an
 * INTENT_ACTION_VIEW_EVENT broadcast.
 */
package com.ixvaza.firehousescheduler.widgets

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.CalendarObject
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import org.joda.time.DateTime

class EventListWidgetViewsFactory(var context: Context, var intent: Intent?) : RemoteViewsService.RemoteViewsFactory {
    private lateinit var schedulerCalendar: SchedulerCalendarObject
    private var date: DateTime = DateTime()
    private var events: Array<EventObject> = arrayOf()

    override fun onCreate() {
        val calendarId = this.intent?.extras?.getLong("calendarId")
        if (calendarId != null) {
            val calendarEntity = Repository(CalendarEntity::class).find(calendarId)
            this.schedulerCalendar = SchedulerCalendarObject(calendarEntity!!)
        }
        // These are the millis put by updateRemoteViews, and only the day matters, since the other
        // methods use its start and end of day.
        date = DateTime(this.intent?.extras?.getLong("date"))
    }

    override fun onDestroy() {

    }

    /**
     * Replaces events wholesale, with device calendars first and the scheduler calendar last, each
     * keeping the order CalendarService returns.
     */
    override fun onDataSetChanged() {
        val calendars = mutableListOf<CalendarObject>()
        
        calendars.addAll(CalendarService.sharedInstance.getVisibleDeviceCalendars(context, this.schedulerCalendar))
        calendars.add(schedulerCalendar)

        val events = mutableListOf<EventObject>()
        for (calendar in calendars) {
            CalendarService.sharedInstance.getEventsForCalendar(context, calendar,
                DateUtils.beginningOfDay(date), DateUtils.endOfDay(date))
                .forEach { events.add(it) }
        }

        this.events = events.toTypedArray()
    }

    override fun getCount(): Int {
        return events.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.list_item_event)

        // An index past the array gets a blank row rather than an exception.
        if (position >= this.events.size) {
            return remoteViews
        }

        val event = this.events[position]

        var startDateText: String? = null
        var endDateText: String? = null
        
        remoteViews.setViewPadding(R.id.itemContainer, Util.px(context, 4f), Util.px(context, 4f), Util.px(context, 4f), Util.px(context, 4f))
        remoteViews.setInt(R.id.separator, "setBackgroundColor", event.color)

        if (event.isAllDay) {
            startDateText = "all-day"
            remoteViews.setTextViewText(R.id.startDateTextView, startDateText)
        } else {
            val beginDate = DateUtils.beginningOfDay(event.startDate)
            val endDate = DateUtils.beginningOfDay(event.endDate)

            // Same-day events show their start time and, unless zero-length, their end time, while
            // multi-day events are judged against the shown day. For example, an event from 22:00
            // on day 1 to 06:00 on day 2 shows 22:00 on day 1 and ENDS 06:00 on day 2, and one
            // running from day 0 to day 3 shows all-day on days 1 and 2.
            if (beginDate == endDate) {
                startDateText = DateUtils.formatTime(event.startDate)
                remoteViews.setTextViewText(R.id.startDateTextView, startDateText)

                if (event.startDate != event.endDate) {
                    endDateText = DateUtils.formatTime(event.endDate)
                    remoteViews.setTextViewText(R.id.endDateTextView, endDateText)
                }
            } else {
                if (event.startDate.isBefore(DateUtils.beginningOfDay(date)) &&
                    event.endDate.isAfter(DateUtils.endOfDay(date))) {
                    startDateText = "all-day"
                    remoteViews.setTextViewText(R.id.startDateTextView, startDateText)

                } else if (beginDate == DateUtils.beginningOfDay(date)) {
                    startDateText = DateUtils.formatTime(event.startDate)
                    remoteViews.setTextViewText(R.id.startDateTextView, startDateText)
                } else if (endDate == DateUtils.beginningOfDay(date)) {
                    startDateText = "ENDS"
                    endDateText = DateUtils.formatTime(event.endDate)
                    remoteViews.setTextViewText(R.id.startDateTextView, startDateText)
                    remoteViews.setTextViewText(R.id.endDateTextView, endDateText)
                }
            }
        }

        remoteViews.setTextViewText(R.id.titleTextView, event.title)

        val subtitleText = SpannableStringBuilder()
        // Only scheduler events get a subtitle and the in-app details route, and every other event
        // is treated as a device calendar event.
        val schedulerEvent = if (event is SchedulerEventObject) event as SchedulerEventObject else null


        if (schedulerEvent != null) {
            if (schedulerEvent.contactName != null) {
                subtitleText.append(schedulerEvent.contactName)
            }

            // Hours are added only for event types with hasStatistics, after a " | " when a
            // contact name is already there.
            val eventTypeEntity = schedulerEvent.eventEntity.eventType.get()
            if (eventTypeEntity?.hasStatistics == true) {
                if (subtitleText.isNotEmpty()) {
                    subtitleText.append(" | ")
                }

                subtitleText.append(schedulerEvent.getHoursDescription())

            }
        }

        remoteViews.setTextViewText(R.id.subtitleTextView, subtitleText)

        val intent = Intent()
        intent.putExtra("eventId", event.eventId.toLong())

        if (schedulerEvent != null) {
            intent.putExtra("eventType", "schedulerEvent")
            // Occurrence bounds are sent only when the scheduler event has them, and the provider
            // reads missing ones as 0.
            if (schedulerEvent.occurrenceStartDate != null) {
                intent.putExtra("occurrenceStartDateMillis", schedulerEvent.occurrenceStartDate!!.millis)
                intent.putExtra("occurrenceEndDateMillis", schedulerEvent.occurrenceEndDate!!.millis)
            }
        } else {
            intent.putExtra("eventType", "deviceEvent")
            intent.putExtra("beginTime", event.startDate.millis)
            // Device events send their own start and end so the calendar app opens this
            // occurrence.
            intent.putExtra("endTime", event.endDate.millis)
        }

        intent.action = IntentActions.INTENT_ACTION_VIEW_EVENT

        // Hidden when neither a contact name nor hours were added.
        remoteViews.setViewVisibility(R.id.subtitleTextView, if (subtitleText.isNotEmpty()) View.VISIBLE else View.GONE)
        remoteViews.setViewVisibility(R.id.notesTextView, View.GONE)

        // On a tap, these extras are merged into the provider's mutable template.
        remoteViews.setOnClickFillInIntent(R.id.itemContainer, intent)

        return remoteViews
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_loading_view)
    }

    /**
     * There is one view type, because every row inflates list_item_event.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Positions double as ids, and with hasStableIds false the list does not rely on them across
     * refreshes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
