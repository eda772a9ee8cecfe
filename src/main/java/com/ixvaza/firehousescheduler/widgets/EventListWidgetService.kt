/*
 * Hands the widget's list a views factory built from the adapter intent that updateRemoteViews
 * sets.
 */
package com.ixvaza.firehousescheduler.widgets

import android.content.Intent
import android.widget.RemoteViewsService

class EventListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return EventListWidgetViewsFactory(applicationContext, intent)
    }
}
