package com.ixvaza.firehousescheduler.fragments

import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.components.CalendarMonthView
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import kotlin.math.abs
import org.joda.time.DateTime

class CalendarMonthViewFragment: Fragment() {

    interface FragmentInteractionListener {
        /**
         * Called when dates are selected in the calendar.
         * @param date A DateTime set to the selected date at the start of day
         */
        public fun onDateSelected(date: DateTime?)

        /**
         * Called when dates are double tapped in the calendar.
         * @param date A DateTime set to the tapped date at the start of day
         */
        public fun onDateDoubleTapped(date: DateTime)

        enum class NavigateDirection {
            Vertical,
            Horizontal
        }

        /**
         * Defaults to Vertical, matching a vertical swipe.
         */
        public fun onNavigateForward(direction: NavigateDirection = NavigateDirection.Vertical)

        public fun onNavigateBackward(direction: NavigateDirection = NavigateDirection.Vertical)
    }

    lateinit var calendarMonthView: CalendarMonthView

    /**
     * Listen for any user interaction events.
     */
    public var interactionListener: CalendarMonthViewFragment.FragmentInteractionListener? = null

    /**
     * Whether the view has been created.
     */
    public var isCreated = false

    // The day to display as selected
    var selectedDate: DateTime? = null
        public get() = field
        /**
         * Before the view exists the value is only stored; onCreateView applies it.
         */
        public set(value) {
            field = value
            if (isCreated) {
                calendarMonthView!!.selectedDate = value
            }
        }

    // Shows a condensed version of the calendar where no events are shown and only the extents of
    // the provided weeks.
    var useCondensedView: Boolean = false
        public get() = field
        /**
         * Before the view exists the value is only stored; onCreateView applies it.
         */
        public set(value) {
            field = value
            if (isCreated) {
                calendarMonthView.useCondensedView = value
            }
        }

    // The month being displayed by the view
    private var displayMonth: Int = DateTime().monthOfYear

    // The year being displayed by the view
    private var displayYear: Int = DateTime().year


    companion object {
        /**
         * Returns a new CalendarMonthFragment configured to display the month and year provided.
         */
        public fun newInstance(displayMonth: Int, displayYear: Int): CalendarMonthViewFragment {
            // Month and year go into the arguments, which the system keeps when it recreates the
            // fragment; a fragment built without this shows the month of its creation.
            val fragment = CalendarMonthViewFragment()
            fragment.arguments = Bundle().apply {
                putInt("displayMonth", displayMonth)
                putInt("displayYear", displayYear)
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val context = requireActivity() as Context
        displayMonth = arguments?.getInt("displayMonth", displayMonth) ?: displayMonth
        displayYear = arguments?.getInt("displayYear", displayYear) ?: displayYear
        calendarMonthView = CalendarMonthView(context)
        calendarMonthView.setDisplayDate(displayMonth, displayYear)
        calendarMonthView.selectedDate = selectedDate
        calendarMonthView.useCondensedView = useCondensedView
        calendarMonthView.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.MATCH_PARENT)
        // Set only after the view holds the stored values, so setter calls made before creation
        // are applied here rather than forwarded to an uninitialised view.
        isCreated = true

        calendarMonthView.interactionListener = object: CalendarMonthView.InteractionListener {
            override fun onDateDoubleTapped(date: DateTime) {
                if (interactionListener != null) {
                    interactionListener?.onDateDoubleTapped(date)
                }
            }

            override fun onDateSelected(date: DateTime) {
                if (interactionListener != null) {
                    interactionListener?.onDateSelected(date)
                }
            }
        }

        // Add a GestureDetector to the month view to trigger navigate events on the next and
        // previous month
        val detector = activity?.let {
            GestureDetectorCompat(it as Context, object :
                GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // With no starting event there is no distance to measure, so no navigation
                    // fires.
                    if (e1 != null) {
                        // Util.px is given 50F, and its result is truncated to Int.
                        val swipeDistanceThreshold = Util.px(activity!!, 50F)!!.toInt()
                        val horizontalDiff = abs(e2.x - e1.x)
                        val verticalDiff = abs(e2.y - e1.y)
                        // Vertical wins only when strictly larger; a tie goes to the horizontal
                        // branch, whose distance check is strict instead.
                        if (verticalDiff > horizontalDiff &&
                            verticalDiff >= swipeDistanceThreshold) {
                            // Significant vertical swipe
                            if (velocityY >= 100) {
                                if (interactionListener != null) {
                                    // Downward fling (positive velocityY) navigates backward.
                                    interactionListener!!.onNavigateBackward()
                                }
                                return true
                            }

                            else if (velocityY <= -100) {
                                if (interactionListener != null) {
                                    // Upward fling navigates forward.
                                    interactionListener!!.onNavigateForward()
                                }
                                return true
                            }
                        }
                        else if (horizontalDiff >= verticalDiff &&
                            horizontalDiff > swipeDistanceThreshold) {
                            // Significant horizontal swipe
                            if (velocityX >= 100) {
                                if (interactionListener != null) {
                                    // Rightward fling navigates backward.
                                    interactionListener!!.onNavigateBackward(
                                        FragmentInteractionListener.NavigateDirection.Horizontal)
                                }
                                return true
                            }

                            else if (velocityX <= -100) {
                                if (interactionListener != null) {
                                    interactionListener!!.onNavigateForward(
                                        FragmentInteractionListener.NavigateDirection.Horizontal)
                                }
                                return true
                            }

                        }
                    }
                    // Flings that are too short or slower than 100 in either direction fall
                    // through to the default handling.
                    return super.onFling(e1, e2, velocityX, velocityY)
                }
            })
        }

        calendarMonthView.setOnTouchListener { _, event ->
            if (detector != null) {
                // `onFling` will determine if it is significant horizontal or vertical swipe and
                // `onFling` will call the correct navigation handlers.
                detector.onTouchEvent(event)
            }
            // Returning false leaves the event to the month view, so taps and double taps still
            // reach it; the detector only observes.
            false
        }

        return calendarMonthView
    }

    override fun onResume() {
        super.onResume()
        // Events are reloaded on every resume, so returning to the fragment picks up changes.
        loadEvents()
    }

    override fun onDetach() {
        super.onDetach()
    }


    public fun refreshEvents() {
        loadEvents()
    }

    /**
     * Returns the rectangular bounds of a give day in the view
     */
    fun getRectForDay(day: Int): RectF {
        val rect = calendarMonthView.getRectForDay(day)

        // Get the screen coordinates of this fragment's view
        val location1 = IntArray(2)
        // If the view is null the offset stays (0, 0) and the rect stays in month-view
        // coordinates.
        view?.getLocationOnScreen(location1)

        return RectF(location1[0] +  rect.left, location1[1] + rect.top, location1[0] + rect.right,
            location1[1] + rect.bottom)
    }

    /**
     * Queries a range a week wider than the month so leading and trailing days also get events.
     * displayMonth is a Joda monthOfYear, 1–12.
     */
    private fun loadEvents() {
        // Calculate the first and last day to show on the calendar, including leading and trailing
        // days.
        val firstOfMonth = DateTime().withMonthOfYear(displayMonth).withDayOfMonth(1)
            .withYear(displayYear)

        // Extend the range by a week on each side of the month.
        val firstDay = DateTime(firstOfMonth).withTimeAtStartOfDay().minusDays(7)
        // Range runs from 00:00 seven days before the 1st to late on the last day plus seven days.
        // For February 2024 that is 25 Jan 00:00 to 7 Mar 23:59:59.
        val lastDay =  DateTime(firstOfMonth).withDayOfMonth(firstOfMonth.dayOfMonth()
            .getMaximumValue()).withTime(23, 59, 59, 59).plusDays(7)

        // onError only logs, so the view keeps whatever events it last received.
        CalendarService.sharedInstance.getEventsForVisibleCalendars(firstDay, lastDay, object: CalendarService.EventListQueryListener {
            override fun onSuccess(events: List<EventObject>) {
                val mappedEvents = events.map { CalendarMonthView.createCalendarEventFromEventObject(it) }.toTypedArray()
                synchronized(this) {
                    calendarMonthView!!.setEvents(mappedEvents)
                }
            }

            override fun onError(e: Exception) {
                e.printStackTrace()
            }
        })
    }
}
