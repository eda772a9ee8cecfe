/*
 * Renders the widget as one image of the current month for the calendar saved for it, and routes
 * taps on that image back through its own broadcast. onUpdate and the refresh action both call
 * updateRemoteViews. That method loads the saved calendar entity, draws a CalendarMonthView into a
 * screen-sized bitmap and pushes it with a click PendingIntent. The PendingIntent targets this
 * provider with the view-calendar action, which onReceive turns into starting the app's default
 * activity stack. The configure activity also calls updateRemoteViews directly after a calendar is
 * picked.
 */
package com.ixvaza.firehousescheduler.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.util.Log
import android.view.WindowManager
import android.widget.RemoteViews

import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.components.CalendarMonthView
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.CalendarObject
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject

import org.joda.time.DateTime

/**
 * Implementation of App Widget functionality.
 */

class CalendarWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget is redrawn only when a context is supplied; widgets with no saved calendar are
     * skipped inside updateRemoteViews.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // There may be multiple widgets active, so update all of them
        appWidgetIds?.forEach { if (context != null) updateRemoteViews(context, it) }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // getInt without a default yields 0 when the key is missing, and a null intent or extras
        // gives -1. The next check rejects both cases.
        val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: -1
        if (appWidgetId <= 0) return  // invalid ID; abort

        if (intent == null) return // no action

        // determine what the action was and handle
        when (val action = intent.action) {
            null -> return
            IntentActions.INTENT_ACTION_REFRESH -> { context?.let { updateRemoteViews(it, appWidgetId) } }
            IntentActions.INTENT_ACTION_VIEW_CALENDAR -> {
                // Builds the app's default activity stack from this context and starts all of its
                // intents together.
                val activityStack = context?.let { FirehouseSchedulerApplication.appContext.getDefaultActivityStack(it) }
                context?.startActivities(activityStack?.toTypedArray())
            }
            else -> { Log.w("CalendarWidgetProvider", "Unknown action: $action") }
        }
    }

    companion object {
        fun updateRemoteViews(context: Context, appWidgetId: Int) {
            // determine the calendar for inflating the views
            val calendarId = UserPreferences.getWidgetCalendarId(appWidgetId)
            // The saved ID stays non-positive until the configure activity has stored one, so
            // nothing is drawn before then.
            if (calendarId <= 0) return  // calendarId not yet valid; abort

            val mRepository = Repository(CalendarEntity::class)
            var dbCalendar = mRepository.find(calendarId)

            // Instruct the widget manager to update the widget
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val views = RemoteViews(context.packageName, R.layout.widget_calendar)

            val currentDate = DateTime()
            var calendarBitmap: Bitmap? = null

            // If the entity is not found, calendarBitmap stays null and that null is still set on
            // the image view below.
            dbCalendar?.let {
                val calendar = SchedulerCalendarObject(it)
                calendarBitmap = getCalendarMonthViewBitmap(context, calendar,currentDate.monthOfYear, currentDate.year)
            }

            views.setImageViewBitmap(R.id.calendarImageView,calendarBitmap)

            // set up view Calendar intent
            val viewCalendarIntent = Intent(context, CalendarWidgetProvider::class.java)
            viewCalendarIntent.action = IntentActions.INTENT_ACTION_VIEW_CALENDAR
            viewCalendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The extra carries the widget ID, so the broadcast passes onReceive's ID check when
            // the image is tapped.
            val viewCalendarPendingIntent = PendingIntent.getBroadcast(context, 0, viewCalendarIntent,PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.calendarImageView, viewCalendarPendingIntent)

            appWidgetManager?.updateAppWidget(appWidgetId, views)
        }

        /**
         * Collects one month of events from the device calendars visible for the scheduler
         * calendar and from the scheduler calendar itself. It then draws a CalendarMonthView for
         * that month offscreen and returns the bitmap.
         */
        fun getCalendarMonthViewBitmap(context: Context, schedulerCalendar: SchedulerCalendarObject, displayMonth: Int, displayYear: Int): Bitmap {
            // start to load the view for the specific month for the specific calendar
            val startDate = DateTime().withMonthOfYear(displayMonth).withDayOfMonth(1).withYear(displayYear).withTimeAtStartOfDay()
            // The range covers the whole display month: in a 30-day month, startDate is day 1 at
            // midnight and endDate is day 30 at 23:59:59.
            val endDate = DateTime(startDate).withDayOfMonth(startDate.dayOfMonth().maximumValue).withTime(23,59,59,59)
            val calendars = ArrayList<CalendarObject>()
            calendars.addAll(CalendarService.sharedInstance.getVisibleDeviceCalendars(context,schedulerCalendar))
            // The scheduler calendar is added last, so its events follow the device calendars'
            // events in the list.
            calendars.add(schedulerCalendar)

            val events = mutableListOf<CalendarMonthView.CalendarEvent>()
            calendars.forEach { calendar ->
                val calendarEvents = CalendarService.sharedInstance.getEventsForCalendar(context,calendar, startDate, endDate)
                calendarEvents.forEach { eventObject: EventObject ->
                    events.add(CalendarMonthView.createCalendarEventFromEventObject(eventObject))
                }
            }

            // set up the right size
            val appContext = FirehouseSchedulerApplication.appContext
            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            // Width is the full display width and height is 1.25 times that. A 1080-pixel-wide
            // display gives a 1080 by 1350 bitmap, about 5.8 MB at four bytes per pixel.
            size.y = (size.x * 1.25f).toInt()

            // set up a holder for the view and draw the month view into it
            val bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val calView = CalendarMonthView(context, true)
            calView.setSchedulerCalendar(schedulerCalendar)
            calView.setDisplayDate(displayMonth, displayYear)
            calView.setEvents(events.toTypedArray())
            // The view is never attached to a window, so it is laid out by hand to the bitmap size
            // before draw; otherwise it would have no size to draw into.
            calView.layout(0, 0, canvas.width, canvas.height)
            calView.draw(canvas)

            return bitmap
        }
    }

}
