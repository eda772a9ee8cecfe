/*
 * Lets the user choose which stored calendar the event-list widget shows. It reads the widget ID
 * from the launching intent, presets a cancelled result and lists every calendar entity's title in
 * a dialog. Picking one saves its ID for the widget and pushes the event-list layout. It then has
 * EventListWidgetProvider fill the layout, passing the current time, and returns OK with the
 * widget ID.
 */
package com.ixvaza.firehousescheduler.widgets

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BaseActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity

import org.joda.time.DateTime

/**
 * The configuration screen for the {@link EventListWidgetProvider EventListWidgetProvider} AppWidget.
 */
class EventListWidgetConfigureActivity : BaseActivity() {
    /**
     * Falls back to -1 when the intent has no extras or no widget ID.
     */
    var appWidgetId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.extras?.let {
            appWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        }

        // Cancelling the dialog or backing out leaves this cancelled result, so the host drops the
        // widget.
        setResult(RESULT_CANCELED)

        // load up the calendars for selection
        val calendars = EntityQueryBuilder(CalendarEntity::class).all()

        // set up dialog
        AlertDialog.Builder(this)
                .setTitle("Select Your Calendar")
                .setCancelable(true)
                .setOnCancelListener { finish() }
                .setItems(calendars.map { it.title }.toTypedArray()
                ) { _, id ->
                    setCalendar(calendars[id])
                }
                .show()
    }

    /**
     * Receives the entity at the tapped dialog position; a null id throws at the !! before
     * anything is saved.
     */
    private fun setCalendar(calendar: CalendarEntity) {
        // save the calendar
        UserPreferences.setWidgetCalendarId(appWidgetId,calendar.id!!)

        // create the configured widget
        val mContext = this

        val appWidgetManager = AppWidgetManager.getInstance(mContext)
        val views = RemoteViews(packageName, R.layout.widget_event_list)

        appWidgetManager.updateAppWidget(appWidgetId, views)
        // The layout must be pushed before this call, which fills it for the widget using the
        // current DateTime.
        EventListWidgetProvider.updateRemoteViews(mContext, appWidgetId, DateTime())

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    override fun hidesBackButton(): Boolean {
        return true
    }
}
