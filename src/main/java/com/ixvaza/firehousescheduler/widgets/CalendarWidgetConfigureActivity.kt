/*
 * Lets the user choose which stored calendar one instance of the calendar widget shows. On
 * creation it reads the widget ID from the launching intent, presets a cancelled result and lists
 * every calendar entity's title in a dialog. Tapping a title stores that calendar's ID against the
 * widget in user preferences. It then pushes a first render through CalendarWidgetProvider and
 * returns the widget ID with an OK result. Cancelling the dialog finishes with the cancelled
 * result still in place.
 */
package com.ixvaza.firehousescheduler.widgets

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.Toast

import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.BaseActivity
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity

/**
 * The configuration screen for the {@link CalendarWidgetProvider CalendarWidgetProvider} AppWidget.
 */
class CalendarWidgetConfigureActivity : BaseActivity() {
    /**
     * Widget being configured; it stays 0 when the launching intent carries no extras.
     */
    var appWidgetId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get the appWidgetId
        intent?.extras?.let {
            appWidgetId = it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // set up result for us to return to the widget manager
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
     * Receives the entity at the tapped dialog position, which matches because the titles were
     * mapped from the same list in the same order; a null id throws at the !! before anything else
     * happens.
     */
    private fun setCalendar(calendar: CalendarEntity) {
        // save the calendar
        UserPreferences.setWidgetCalendarId(appWidgetId,calendar.id!!)

        // create the configured widget
        val mContext = this

        val appWidgetManager = AppWidgetManager.getInstance(mContext)
        val views = RemoteViews(packageName, R.layout.widget_calendar)
        // The bare layout is pushed first, then updateRemoteViews fills in the month bitmap. With
        // an invalid ID, a toast is shown and the activity returns cancelled instead.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetManager.updateAppWidget(appWidgetId, views)
            CalendarWidgetProvider.updateRemoteViews(mContext, appWidgetId)

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
        else {
            Toast.makeText(mContext, getString(R.string.invalidWidgetId), Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }

    }

    override fun hidesBackButton(): Boolean {
        return true
    }
}
