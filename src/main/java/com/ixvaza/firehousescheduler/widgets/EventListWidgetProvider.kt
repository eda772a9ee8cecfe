/*
 * Drives a home-screen widget that shows one day's events for a chosen calendar, with buttons to
 * step a day back or forward. The list date for each widget id lives in two in-memory SparseArrays
 * in the companion. getListDate reads them, updateRemoteViews writes them, and a date set more
 * than 30 minutes ago falls back to now. onUpdate and onReceive both end in updateRemoteViews,
 * which paints a shift-colour backdrop, wires click broadcasts back to this provider and hands the
 * list to EventListWidgetService. Row taps arrive as INTENT_ACTION_VIEW_EVENT broadcasts whose
 * extras come from the rows' fill-in intents.
 */
package com.ixvaza.firehousescheduler.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log
import android.util.SparseArray
import android.widget.RemoteViews
import com.lorribex.fluid.Repository
import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import org.joda.time.DateTime

class EventListWidgetProvider : AppWidgetProvider() {

    /**
     * Redraws every listed widget for its remembered date, skipping all of them when context is
     * null.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        if (appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                if (context != null) {
                    val date = getListDate(appWidgetId)
                    updateRemoteViews(context, appWidgetId, date)
                }
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super handles the standard widget broadcasts, such as routing updates to onUpdate,
        // before the custom actions below are checked.
        super.onReceive(context, intent)

        // getInt yields 0 when the extra is absent, so any broadcast without a positive widget id
        // stops here after super has run.
        val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: -1
        if (appWidgetId <= 0) {
            return
        }
        if (intent == null) {
            return
        }
        val action = intent.action ?: return

        when (action) {
            IntentActions.INTENT_ACTION_REFRESH -> {
                if (context != null) {
                    val date = getListDate(appWidgetId)
                    updateRemoteViews(context, appWidgetId, date)
                }
            }

            // Steps from getListDate rather than from the stored date, so after 30 idle minutes
            // the step is taken from now instead of from the last shown day.
            IntentActions.INTENT_ACTION_PREV_DAY -> {
                val date = getListDate(appWidgetId)
                if (context != null) {
                    updateRemoteViews(context, appWidgetId, date.minusDays(1))
                }

            }

            IntentActions.INTENT_ACTION_NEXT_DAY -> {
                val date = getListDate(appWidgetId)
                if (context != null) {
                    updateRemoteViews(context, appWidgetId, date.plusDays(1))
                }
            }

            // These extras are a row's fill-in intent merged into the template set in
            // updateRemoteViews, and eventType picks between the app's details screen and the
            // system calendar.
            IntentActions.INTENT_ACTION_VIEW_EVENT -> {
                if (intent.extras?.getString("eventType") == "schedulerEvent") {

                    // The details intent is appended after the stack returned by
                    // getDefaultActivityStack, so startActivities shows it on top.
                    val intents = if (context != null) FirehouseSchedulerApplication.appContext.getDefaultActivityStack(context) else null
                    val intent1 = Intent(context, EventDetailsActivity::class.java)
                    intent.extras?.let {
                        intent1.putExtra("eventId", it.getLong("eventId"))
                    }
                    intent.extras?.let {
                        it.getLong("occurrenceStartDateMillis")
                        intent1.putExtra("occurrenceStartDateMillis", intent.extras?.getLong("occurrenceStartDateMillis"))
                        intent1.putExtra("occurrenceEndDateMillis", intent.extras?.getLong("occurrenceEndDateMillis"))
                    }
                    intents?.add(intent1)
                    if (context != null) {
                        context.startActivities(intents?.toTypedArray())
                    }
                } else if (intent.extras?.getString("eventType") == "deviceEvent") {
                    val intent1 = Intent(Intent.ACTION_VIEW)
                    // Points at the calendar provider's row for this event id, and the begin and
                    // end times pick which occurrence is opened.
                    intent1.data = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, intent.extras!!.getLong("eventId"))
                    intent1.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, intent.extras?.getLong("beginTime"))
                    intent1.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, intent.extras?.getLong("endTime"))
                    // Needed because startActivity is called from a receiver's context rather than
                    // from an activity.
                    intent1.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (context != null) {
                        context.startActivity(intent1)
                    }

                }
            }

            IntentActions.INTENT_ACTION_VIEW_CALENDAR -> {
                // Opens the app at the date this widget last stored through setListDate.
                val intents = if (context != null) FirehouseSchedulerApplication.appContext.getDefaultActivityStack(context, currentDates.get(appWidgetId)) else null
                if (context != null) {
                    context.startActivities(intents?.toTypedArray())
                }
            }
            else -> {
                Log.e("EventListWidgetProvider", "Unknown action: $action")
            }
        }
    }

    companion object {
        /**
         * Keyed by widget id and held only in process memory, so after a restart every widget
         * falls back to now.
         */
        private var currentDates = SparseArray<DateTime>()
        /**
         * Wall-clock time at which each date was stored, which getListDate uses to expire it.
         */
        private var currentDateSetTime = SparseArray<DateTime>()

        /**
         * Records the date to use for the Appwidget's event list.
         */
        fun setListDate(appWidgetId: Int, date: DateTime) {
            currentDates.put(appWidgetId, date)
            currentDateSetTime.put(appWidgetId, DateTime())
        }

        /**
         * Returns the stored date while it is under 30 minutes old, else now. For example, a date
         * set at 09:00 is still returned at 09:29, but a call at 09:31 returns the current time.
         * An id that was never set defaults its set time to now, so it passes the check and gets
         * the fallback of now.
         */
        fun getListDate(appWidgetId: Int): DateTime {
            // If the current list date was set more than 30 minutes ago, then return today's date
            if (currentDateSetTime.get(appWidgetId, DateTime()).compareTo(DateTime().minusMinutes(30)) < 0) {
                return DateTime()
            }

            return currentDates.get(appWidgetId, DateTime())
        }

        fun updateRemoteViews(context: Context, appWidgetId: Int, date: DateTime) {
            // Storing only on change keeps the original set time for an unchanged date, so
            // repeated refreshes do not keep a stale date alive past 30 minutes.
            if (date != currentDates.get(appWidgetId)) {
                setListDate(appWidgetId, date)
            }

            val calendarId = UserPreferences.getWidgetCalendarId(appWidgetId)

            // A widget with no calendar chosen is left as it is.
            if (calendarId <= 0) {
                return
            }

            val schedulerCalendar = Repository(CalendarEntity::class).find(calendarId)

            val appWidgetManager = AppWidgetManager.getInstance(context)

            val remoteViews = RemoteViews(context.packageName, R.layout.widget_event_list)

            // An empty colour list becomes a single dark grey band, while a null one (no calendar
            // found) leaves the bitmap transparent.
            var shiftScheduleColors = schedulerCalendar?.getShiftScheduleColorsForDate(date)
            if (shiftScheduleColors != null && shiftScheduleColors.isEmpty()) {
                shiftScheduleColors = arrayListOf(Color.DKGRAY)
            }

            val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()

            // Splits the 512 pixels evenly, so two colours give bands starting at 0 and 256.
            val sectionHeight = 512 / (shiftScheduleColors?.size ?: 1)

            shiftScheduleColors?.forEachIndexed { index, color ->
                val top = index * sectionHeight
                val bottom = top + sectionHeight
                paint.color = color
                // The bottom + 1 makes each band overlap the next by one pixel, so no seam shows
                // between colours.
                canvas.drawRect(Rect(0, top, 512, bottom + 1), paint)
            }

            remoteViews.setImageViewBitmap(R.id.dayBackgroundImageView, bitmap)

            remoteViews.setTextViewText(R.id.monthNameTextView, DateUtils.formatDate(date, DateUtils.DATE_FORMAT_MONTH_NAME))
            remoteViews.setTextViewText(R.id.dayNumberTextView, "${date.dayOfMonth}")
            var intent = Intent(context, EventListWidgetProvider::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.action = IntentActions.INTENT_ACTION_VIEW_CALENDAR
            // All these broadcasts use the widget id as request code, and they stay distinct
            // PendingIntents because their actions differ.
            remoteViews.setOnClickPendingIntent(R.id.dayBackgroundImageView,
                    PendingIntent.getBroadcast(context, appWidgetId, intent,  PendingIntent.FLAG_IMMUTABLE))

            intent = Intent(context, EventListWidgetService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra("date", date.millis)
            intent.putExtra("calendarId", schedulerCalendar?.id)
            intent.putExtra("requestTime", DateTime().millis)
            // Extras are ignored when Android compares intents. Copying the whole intent into its
            // data URI gives each widget, date and requestTime its own adapter intent, and with it
            // a fresh views factory.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            remoteViews.setRemoteAdapter(R.id.eventList, intent)
            // emptyView is shown while the adapter reports no rows.
            remoteViews.setEmptyView(R.id.eventList, R.id.emptyView)

            intent = Intent(context, EventListWidgetProvider::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.action = IntentActions.INTENT_ACTION_PREV_DAY
            remoteViews.setOnClickPendingIntent(R.id.prevDayButton, PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_IMMUTABLE))

            intent = Intent(context, EventListWidgetProvider::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.action = IntentActions.INTENT_ACTION_NEXT_DAY
            remoteViews.setOnClickPendingIntent(R.id.nextDayButton, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE))

            intent = Intent(context, EventListWidgetProvider::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.action = IntentActions.INTENT_ACTION_VIEW_EVENT
            // All rows share this template, and it must be mutable so each row's fill-in intent
            // can add its event extras.
            remoteViews.setPendingIntentTemplate(R.id.eventList, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_MUTABLE))

            appWidgetManager?.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
