package com.ixvaza.firehousescheduler.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarActivity
import com.ixvaza.firehousescheduler.activities.EventDetailsActivity
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.events.VisibleCalendarsUpdated
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.EventBusService
import com.lorribex.fluid.DatabaseRepository
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Both home-screen widgets, configured and tapped as a launcher does. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val today = DateTime().withTimeAtStartOfDay()
    private lateinit var event: EventEntity

    @Before
    fun setUp() {
        // As a launcher does, each update is applied inside an AppWidgetHostView (which a collection adapter needs).
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val calendar = CalendarEntity().apply { title = "Station 1"; save() }
        val type = CalendarService.getDefaultEventTypes().first().apply { this.calendar.attach(calendar); save() }
        event = EventEntity().apply {
            title = "Drill"; startDate = today.plusHours(10); endDate = today.plusHours(11)
            this.calendar.attach(calendar); eventType.attach(type); save()
        }
    }

    @After
    fun tearDown() {
        EventBusService.sharedInstance.eventBus.unregister(app)
        DatabaseRepository.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Adds a widget, then picks the calendar in its configure activity, as the launcher starts it. */
    private fun addWidget(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int, configure: Class<out Activity>): Int {
        val id = widgets.createWidget(provider, layout)
        val screen = Robolectric.buildActivity(configure, Intent(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return id
    }

    private fun <T : View> view(id: Int, viewId: Int): T = widgets.getViewFor(id).findViewById<T>(viewId)!!

    /** The rows of a day widget's list, through its RemoteViewsService's binder as the host binds it. */
    private fun rows(id: Int): List<View> {
        val list = view<ListView>(id, R.id.eventList)
        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        val factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(EventListWidgetService::class.java, intent).create().get().onBind(intent))
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it).apply(app, list) }
    }

    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity as Intent? }.toList()

    @Test
    fun monthWidgetDrawsOpensCalendarAndRedraws() {
        val id = addWidget(CalendarWidgetProvider::class.java, R.layout.widget_calendar, CalendarWidgetConfigureActivity::class.java)
        val month = (view<ImageView>(id, R.id.calendarImageView).drawable as BitmapDrawable).bitmap

        view<ImageView>(id, R.id.calendarImageView).performClick()
        idle()
        assertEquals(listOf(CalendarActivity::class.java.name), started().map { it.component!!.className })

        // A change of the visible calendars makes the Application redraw every widget. Robolectric hands a broadcast
        // addressed to one provider to every receiver of its action; Android only to that provider.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<EventListWidgetProvider>().forEach { app.unregisterReceiver(it) }
        EventBusService.sharedInstance.eventBus.post(VisibleCalendarsUpdated())
        idle()
        assertNotSame(month, (view<ImageView>(id, R.id.calendarImageView).drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun dayWidgetListsEventsMovesDaysAndOpensTaps() {
        val id = addWidget(EventListWidgetProvider::class.java, R.layout.widget_event_list, EventListWidgetConfigureActivity::class.java)
        fun day() = view<TextView>(id, R.id.dayNumberTextView).text.toString()
        fun titles() = rows(id).map { it.findViewById<TextView>(R.id.titleTextView)!!.text.toString() }
        assertEquals("${today.dayOfMonth}", day())
        assertEquals(listOf("Drill"), titles())
        // A type with statistics shows the event's hours under its title.
        val subtitle = rows(id).single().findViewById<TextView>(R.id.subtitleTextView)!!
        assertEquals(View.VISIBLE, subtitle.visibility)
        assertTrue(subtitle.text.isNotEmpty())

        view<View>(id, R.id.nextDayButton).performClick(); idle()
        assertEquals("${today.plusDays(1).dayOfMonth}", day())
        assertEquals(listOf<String>(), titles())
        view<View>(id, R.id.prevDayButton).performClick(); idle()
        assertEquals(listOf("Drill"), titles())

        // A day tap opens the calendar at the widget's day.
        view<View>(id, R.id.dayBackgroundImageView).performClick(); idle()
        val calendar = started().single()
        assertEquals(CalendarActivity::class.java.name, calendar.component!!.className)
        assertEquals(today, DateTime(calendar.getLongExtra("viewDateMillis", 0)).withTimeAtStartOfDay())

        // An event tap opens its details over the calendar; the row's fill-in extras name the event.
        // The host lays the service's row out inside the list (Robolectric's stand-in adapter never loads the rows).
        val list = view<ListView>(id, R.id.eventList)
        list.addHeaderView(rows(id).single())
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.performItemClick(list.getChildAt(0), 0, 0); idle()
        val stack = started().associateBy { it.component!!.className }
        assertEquals(setOf(CalendarActivity::class.java.name, EventDetailsActivity::class.java.name), stack.keys)
        assertEquals(event.id, stack[EventDetailsActivity::class.java.name]!!.getLongExtra("eventId", 0))
    }
}
