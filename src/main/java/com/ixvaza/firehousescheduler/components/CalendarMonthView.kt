/*
 * Draws one month as a grid of day cells under a month title and a row of weekday initials, and
 * reports taps and double taps on a cell as dates. setDisplayDate or setSchedulerCalendar calls
 * updateDisplayDateInfo, which builds the ordered CalendarDay list, its lookup map keyed by
 * formatted date, and each day's shift colors, then requests layout. onLayout runs
 * calculateLayout, which sizes the header and cells and turns the events list into label bars,
 * overflow counts and per-date background colors, and onDraw paints from those results. setEvents,
 * calculateLayout and onDraw all lock on the events list, and nothing is drawn until startDate has
 * been set by updateDisplayDateInfo.
 */
package com.ixvaza.firehousescheduler.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import com.ixvaza.firehousescheduler.common.DateRange
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.DeviceEventObject
import com.ixvaza.firehousescheduler.services.calendar.EventObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import com.ixvaza.firehousescheduler.services.calendar.SchedulerEventObject
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class CalendarMonthView: View {

    /**
     * The month and year start at the current date and are only applied when updateDisplayDateInfo
     * runs.
     */
    private var displayMonth = DateTime().monthOfYear
    private var displayYear = DateTime().year
    private lateinit var startDate: DateTime
    /**
     * Grid column of the month's first day, taken from DateUtils.normalizedDayOfWeek; it is the
     * count of leading days from the previous month and the offset getRectForDay adds when
     * neighbouring months are hidden.
     */
    private var startDayOfWeek = 0
    private var numberOfDaysInMonth = 0
    /**
     * Rows needed for the leading offset plus the month's days, rounded up; for example 31 days
     * starting in column 5 give 36 / 7 = 5.14, so 6 rows.
     */
    private var numberOfDayRows = 0
    /**
     * Compared with each day's start-of-day date in onDraw to mark today; refreshed on every
     * layout so it follows a change of date.
     */
    private lateinit var startOfToday: DateTime
    private lateinit var monthName: String
    private var monthNameFontSize = 0
    private var monthNameHeight = 0
    private var monthNamePadding = 0
    private var monthNameColor = 0
    private lateinit var monthNameRect: Rect
    private var dayNamesFontSize = 0
    private var dayNamesPadding = 0
    private var dayNamesHeight = 0
    private var dayNamesColor = 0
    private lateinit var dayNamesRect: RectF
    private lateinit var dayNames: Array<String>
    /**
     * Reusable rectangles like this one and the public ones below are overwritten on every draw
     * instead of being allocated per cell.
     */
    private val insetDayFrame = RectF()
    private var dayNumberFontSize = 0
    private var dayNumberHeight = 0f
    private var dayNumberSize = 0f
    private var dayNumberColor = 0
    private var dayNumberHighlightedBackgroundColor = 0
    private var dayNumberHighlightedColor = 0
    private var dayNumberBackgroundColor = 0
    /**
     * Used as raw pixels around the day number, whereas the dp sizes here pass through px().
     */
    private var dayNumberEdgeInsets = 0f
    private var dayBackgroundColor = 0
    private lateinit var headerRect: RectF
    private lateinit var daysRect: RectF
    private lateinit var daySize: PointF
    private var moreIndicatorFontSize = 0
    private var moreIndicatorHeight = 0
    private var moreIndicatorColor = 0
    private var eventNameFontSize = 0
    private var eventNameHeight = 0
    private lateinit var eventNameInsets: PointF
    /**
     * Also used as the lock shared by setEvents, calculateLayout and onDraw.
     */
    private lateinit var events: ArrayList<CalendarEvent>
    private lateinit var calendarDays: ArrayList<CalendarDay>
    /**
     * Maps a date formatted with DateUtils.SYSTEM_DATE_FORMAT to its cell, so event dates can find
     * their cell without scanning calendarDays.
     */
    private lateinit var calendarDaysLookup: HashMap<String, CalendarDay>
    private lateinit var eventLabels: ArrayList<CalendarEventLabel>
    /**
     * Filled in calculateLayout and read in onDraw with day.date as key, so a hit needs a DateTime
     * equal to that start-of-day value.
     */
    private lateinit var dayBackgroundColors: HashMap<DateTime, Int?>
    private var textPaint = Paint()
    private var centerTextPaint = Paint()
    private var rightTextPaint = Paint()
    private var boldCenterTextPaint = Paint()
    private var fillPaint = Paint()
    private var antiAliasedFillPaint = Paint()
    private var dayStrokePaint = Paint()
    private var dayNumberStrokePaint = Paint()
    val dayNameRect = RectF()
    val dayFrame = RectF()
    val shiftColorFrame = RectF()
    val dayNumberContainerRect = RectF()
    val dayNumberRect = RectF()
    private var selectedDateIndicatorColor = 0

    /**
     * The setter trims the value to the start of the day so that it equals day.date in onDraw, and
     * requests layout, which also invalidates.
     */
    var selectedDate: DateTime? = null
        set(value) {
            field = value?.withTimeAtStartOfDay()
            requestLayout()
        }

    /**
     * When true, onDraw skips the label bars and marks any day with events with a dot.
     */
    var useCondensedView = false
        set(value) {
            field = value
            requestLayout()
        }

    var interactionListener: InteractionListener? = null
    var gestureDetector: GestureDetectorCompat? = null
    /**
     * Scheduler calendar for shift colors: the preview wins over the override, which wins over the
     * service's active calendar; both are read only by updateDisplayDateInfo.
     */
    var previewSchedulerCalendar: SchedulerCalendarObject? = null
    var overrideSchedulerCalendar: SchedulerCalendarObject? = null
    /**
     * Read only in init, so it takes effect only through the constructor that sets it before init
     * runs; null defers to the user preference.
     */
    var useDarkTheme: Boolean? = null

    interface InteractionListener {
        fun onDateSelected(date: DateTime)
        fun onDateDoubleTapped(date: DateTime)
    }

    class CalendarEvent {
        var title = ""
        lateinit var startDate: DateTime
        lateinit var endDate: DateTime
        var color = 0
        var backgroundColor: Int? = null
    }

    companion object {
        /**
         * Builds a CalendarEvent from an event object: the title, colors and dates are copied,
         * with scheduler events possibly shortened to their type's abbreviation and given a cell
         * background color.
         */
        fun createCalendarEventFromEventObject(event: EventObject): CalendarEvent {

            val calendarEvent = CalendarEvent()

            if (event is SchedulerEventObject) {
                val eventType = event.eventEntity.eventType.get()!! as EventTypeEntity
                if (eventType.useAbbreviation) {
                    calendarEvent.title = (event.eventEntity.eventType.get() as EventTypeEntity?)?.abbreviation ?: ""
                } else {
                    calendarEvent.title = event.title
                }

                var backgroundColor: Int? = null

                // Type-level background color first; the statistics check below may replace it.
                // With isTimeLost true but useNegativeBackgroundColor false, the plain background
                // (or null) stays.
                if (eventType.useBackgroundColor) {
                    backgroundColor =
                        Util.hexStringToColor(eventType.hexBackgroundColor)
                }

                if (eventType.hasStatistics) {
                    if (event.eventEntity.isTimeLost && eventType.useNegativeBackgroundColor) {
                        backgroundColor =
                            Util.hexStringToColor(eventType.hexNegativeBackgroundColor)
                    } else if (!event.eventEntity.isTimeLost && eventType.usePositiveBackgroundColor) {
                        backgroundColor =
                            Util.hexStringToColor(eventType.hexPositiveBackgroundColor)
                    }
                }

                calendarEvent.backgroundColor = backgroundColor


            } else {
                calendarEvent.title = event.title
            }

            calendarEvent.startDate = event.startDate

            // For an all-day event whose end sits exactly at midnight, this puts the end inside
            // the last day instead of at the start of the next, so the event does not reach into
            // the following cell.
            if (event is DeviceEventObject && event.isAllDay) {
                // Move the end of all-day events back by one second
                calendarEvent.endDate = event.endDate.minusSeconds(1)
            } else {
                calendarEvent.endDate = event.endDate
            }

            calendarEvent.color = event.color
            return calendarEvent
        }
    }

    /**
     * One grid cell; frame, eventsFrame and moreIndicatorFrame are set in calculateLayout, and the
     * counts are rebuilt there on every layout.
     */
    class CalendarDay {

        lateinit var frame: RectF
        var dayNumber = 0
        var eventCount = 0
        var eventTop = 0f
        lateinit var eventsFrame: RectF
        var displayedEventCount = 0
        var moreCount = 0
        lateinit var moreIndicatorFrame: RectF
        var date = DateTime()
        var shiftColors = listOf<Int>()

        /**
         * -1 marks that no label has been placed in the cell yet, so the next label starts at
         * eventsFrame.top.
         */
        fun reset() {
            eventCount = 0
            displayedEventCount = 0
            moreCount = 0
            eventTop = -1f
        }
    }

    /**
     * A rounded bar drawn over one or more cells of the same row; calculateLayout may widen
     * frame.right as an event continues to the next day.
     */
    class CalendarEventLabel {
        var title = ""
        lateinit var frame: RectF
        var backgroundColor = 0
        var textColor = 0
    }

    constructor(context: Context) : super(context) {
        this.init()
    }

    constructor(context: Context, useDarkTheme: Boolean? = null) : super(context) {
        this.useDarkTheme = useDarkTheme
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.init()
    }

    /**
     * Creates paints, colors and sizes from user preferences and theme; sizes go through px(), so
     * they scale with screen density and by 1.5 when calendar zoom is on.
     */
    private fun init() {

        startOfToday = DateTime().withTimeAtStartOfDay()
        monthName = ""
        monthNameRect = Rect()
        dayNamesRect = RectF()
        dayNames = arrayOf()
        headerRect = RectF()
        daysRect = RectF()
        daySize = PointF()
        eventNameInsets = PointF()
        events = ArrayList()
        calendarDays = ArrayList()
        calendarDaysLookup = HashMap()
        eventLabels = ArrayList()
        dayBackgroundColors = HashMap()
        textPaint = Paint()
        centerTextPaint = Paint()
        rightTextPaint = Paint()
        boldCenterTextPaint = Paint()
        fillPaint = Paint()
        antiAliasedFillPaint = Paint()
        dayStrokePaint = Paint()
        dayNumberStrokePaint = Paint()

        events = ArrayList()
        calendarDays = ArrayList()
        eventLabels = ArrayList()
        dayBackgroundColors = HashMap()

        monthName = "Month"

        // An explicit useDarkTheme overrides the stored preference; the chosen color also drives
        // text contrast for the title and day names.
        val backgroundColor = if (useDarkTheme == null) (if (UserPreferences.shouldUseDarkCalendarTheme) Color.BLACK else Color.WHITE) else (if (useDarkTheme!!) Color.BLACK else Color.WHITE)

        val scale = if (UserPreferences.shouldZoomCalendarView) 1.5f else 1f

        monthNameFontSize = this.px(16f * scale)
        monthNameColor = Util.textColorForBackgroundColor(backgroundColor)
        monthNamePadding = monthNamePadding()

        dayNamesFontSize = this.px(12f *scale)
        dayNames = arrayOf("S", "M", "T", "W", "T", "F", "S")
        // Rotates the initials so the first column matches UserPreferences.startDayOfWeek; with a
        // value of 1 the row reads M T W T F S S.
        dayNames = Array(7) { dayNames[(it + UserPreferences.startDayOfWeek) % 7] }
        dayNamesColor = Util.textColorForBackgroundColor(backgroundColor)
        dayNamesPadding = dayNamesPadding()

        dayNumberFontSize = this.px(13f * scale)
        dayNumberBackgroundColor = Color.WHITE
        dayNumberColor = Color.rgb(51, 51, 51)
        dayNumberHighlightedBackgroundColor = Color.rgb(255, 51, 0)
        dayNumberHighlightedColor = Color.WHITE
        dayBackgroundColor = Color.rgb(242, 242, 242)
        dayNumberEdgeInsets = 6f

        moreIndicatorFontSize = this.px(9f * scale)
        moreIndicatorColor = Color.rgb(51, 51, 51)
        eventNameFontSize = this.px(9f * scale)
        // Horizontal and vertical padding in dp, converted with px() where labels are sized and
        // drawn.
        eventNameInsets = PointF(4f, 3f)

        selectedDateIndicatorColor = Color.argb(128, 255, 255, 255)

        this.setBackgroundColor(backgroundColor)

        centerTextPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            flags = Paint.ANTI_ALIAS_FLAG
        }

        rightTextPaint = Paint().apply {
            textAlign = Paint.Align.RIGHT
            flags = Paint.ANTI_ALIAS_FLAG
        }

        textPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
        }

        boldCenterTextPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            flags = Paint.ANTI_ALIAS_FLAG
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        fillPaint = Paint().apply {
            style = Paint.Style.FILL
        }

        antiAliasedFillPaint = Paint().apply {
            style = Paint.Style.FILL
            flags = Paint.ANTI_ALIAS_FLAG
        }

        this.dayStrokePaint.strokeWidth = this.px(2f).toFloat()
        this.dayStrokePaint.style = Paint.Style.STROKE

        this.dayNumberStrokePaint.strokeWidth = this.px(1f).toFloat()
        this.dayNumberStrokePaint.style = Paint.Style.STROKE

        val gestureListener = GestureListener()
        gestureDetector = GestureDetectorCompat(context, gestureListener)
    }

    /**
     * Sets the month to show and rebuilds the day cells; this or setSchedulerCalendar must run
     * before anything is drawn.
     */
    fun setDisplayDate(month: Int, year: Int) {
        displayMonth = month
        displayYear = year

        updateDisplayDateInfo()
    }

    /**
     * Rebuilds calendarDays in grid order (leading days of the previous month, the month's days,
     * trailing days of the next month) and the lookup map, then requests layout so frames and
     * events are laid out again.
     */
    private fun updateDisplayDateInfo() {
        // Starting from today and clamping to day 1 keeps withMonthOfYear valid when today's day
        // number does not exist in the target month.
        startDate = DateTime().withYear(displayYear).withMonthOfYear(displayMonth).withDayOfMonth(1).withTimeAtStartOfDay()
        numberOfDaysInMonth = startDate.dayOfMonth().maximumValue
        startDayOfWeek = DateUtils.normalizedDayOfWeek(startDate.dayOfWeek)
        numberOfDayRows = ceil(((numberOfDaysInMonth + startDayOfWeek) / 7f).toDouble()).toInt()
        monthName = DateTimeFormat.forPattern("MMMM yyyy").print(startDate)

        calendarDays.clear()
        calendarDaysLookup.clear()

        // Shift colors come from the preview, else the override, else the active calendar; with
        // none, days keep an empty color list.
        var schedulerCalendar = previewSchedulerCalendar

        if (schedulerCalendar == null) {
            schedulerCalendar = overrideSchedulerCalendar ?: CalendarService.sharedInstance.activeSchedulerCalendar
        }

        // This local startDate is the month's last day and shadows the field; the trailing loop
        // below counts from it, while the other loops use this.startDate.
        val startDate = DateTime().withYear(displayYear).withMonthOfYear(displayMonth).withDayOfMonth(numberOfDaysInMonth).withTimeAtStartOfDay()
        val dayOfWeek = DateUtils.normalizedDayOfWeek(startDate.dayOfWeek)

        // With startDayOfWeek 3, i = 0, 1, 2 gives the first day minus 3, 2 and 1 days; with 0 the
        // loop is empty.
        if (!UserPreferences.shouldHideNeighboringMonths) {
            // Add days from the beginning of the week to the start of the month
            for (i in 0 ..startDayOfWeek - 1) {
                val date = this.startDate.plusDays(-(startDayOfWeek - i)).withTimeAtStartOfDay()
                val day = CalendarDay()
                day.date = date
                day.dayNumber = date.dayOfMonth
                calendarDays.add(day)
                calendarDaysLookup[DateUtils.formatDate(date, DateUtils.SYSTEM_DATE_FORMAT)!!] = day

                if (schedulerCalendar != null) {
                    day.shiftColors = schedulerCalendar.calendarEntity.getShiftScheduleColorsForDate(date)
                }
            }
        }

        // Add days for the current month
        for (i in 0..numberOfDaysInMonth-1) {
            // dayNumber is 1 + i because the loop starts from the month's first day.
            val day = CalendarDay()
            val date = this.startDate.plusDays(i).withTimeAtStartOfDay()
            day.date = date
            day.dayNumber = 1 + i
            calendarDays.add(day)
            calendarDaysLookup[DateUtils.formatDate(day.date, DateUtils.SYSTEM_DATE_FORMAT)!!] = day

            if (schedulerCalendar != null) {
                day.shiftColors = schedulerCalendar.calendarEntity.getShiftScheduleColorsForDate(day.date)
            }
        }

        // Add days from the end of the month to the end of the week
        if (!UserPreferences.shouldHideNeighboringMonths) {
            // Pads the last row. Index dayOfWeek + 1 maps to the day after the month's last day. If
            // the last day sits in column 3, columns 4 to 6 get +1, +2 and +3 days. If it sits in
            // column 6, nothing is added.
            for (i in dayOfWeek + 1 .. 6) {
                val date = startDate.plusDays(i - dayOfWeek).withTimeAtStartOfDay()
                val day = CalendarDay()
                day.date = date
                day.dayNumber = date.dayOfMonth
                calendarDays.add(day)
                calendarDaysLookup[DateUtils.formatDate(date, DateUtils.SYSTEM_DATE_FORMAT)!!] = day

                if (schedulerCalendar != null) {
                    day.shiftColors = schedulerCalendar.calendarEntity.getShiftScheduleColorsForDate(date)
                }
            }
        }

        // Layout then recalculates frames and event labels for the new set of days.
        this.requestLayout()

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        this.calculateLayout()
    }

    /**
     * Measures header text, sizes the grid from the view's width and height, frames each day, then
     * places event labels slot by slot from the top of each cell's event area.
     */
    private fun calculateLayout() {
        // Schedules a redraw so the recalculated frames and labels are painted.
        this.invalidate()

        // Holds the events lock so setEvents cannot change the list while it is being laid out.
        synchronized(events) {

            startOfToday = DateTime().withTimeAtStartOfDay()

            var textSize = Rect()

            // Month name label
            val textPaint = Paint(Paint.LINEAR_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
            textPaint.textSize = monthNameFontSize.toFloat()
            textPaint.getTextBounds(monthName, 0, monthName.length, textSize)
            monthNameHeight = textSize.height()
            monthNameRect = Rect(0, monthNamePadding, width, monthNamePadding + monthNameHeight)

            // Day names
            textPaint.textSize = dayNamesFontSize.toFloat()
            // Measuring all seven initials gives the tallest glyph height for the day-name row.
            textPaint.getTextBounds("SMTWTFS", 0, 7, textSize)
            dayNamesHeight = textSize.height()
            dayNamesRect = RectF(0f, (monthNameRect.bottom + monthNamePadding).toFloat(), width.toFloat(), (monthNameRect.bottom + monthNamePadding).toFloat() + dayNamesHeight)

            // Day number label
            textPaint.textSize = dayNumberFontSize.toFloat()
            textPaint.getTextBounds("00", 0, 2, textSize)
            // Taking the larger of the width and height of two digits gives a square that holds
            // any day number, used for the today circle.
            dayNumberSize = max(textSize.width().toFloat(), textSize.height().toFloat())
            dayNumberHeight = textSize.height().toFloat()

            headerRect = RectF(0f, 0f, width.toFloat(), dayNamesRect.bottom + dayNamesPadding / 2f)
            daysRect = RectF(0f, headerRect.bottom, width.toFloat(), height.toFloat())
            // Cell sizes are rounded up; a width of 1000 gives 142.86, so 143 per column, and
            // seven columns span 1001 pixels.
            daySize = PointF(ceil((daysRect.width() / 7).toDouble()).toInt().toFloat(), ceil((daysRect.height() / numberOfDayRows).toDouble()).toInt().toFloat())

            // Measure events
            textPaint.textSize = eventNameFontSize.toFloat()
            textPaint.getTextBounds("Event Name", 0, 10, textSize)
            eventNameHeight = textSize.height()

            textPaint.textSize = moreIndicatorFontSize.toFloat()
            textPaint.getTextBounds("+0 more", 0, 7, textSize)
            moreIndicatorHeight = textSize.height()

            for ((index, day) in calendarDays.withIndex()) {
                // Set the frame for the cell in the grid
                day.reset()
                val rect = getRectForDay(index)

                // Shifting left and top edges by one pixel, except at the left edge of the view,
                // leaves gaps that show the view background as grid lines; dateForPoint returns
                // null for points in these gaps.
                if (rect.left > 0f) {
                    rect.left += this.px(1f).toFloat()
                }
                if (rect.top > 0f) {
                    rect.top += this.px(1f).toFloat()
                }
                day.frame = rect

                // Event labels begin below the day-number square, which is dayNumberSize plus an
                // inset on each side, and a further 4 dp.
                val eventTop = day.frame.top + dayNumberSize + dayNumberEdgeInsets + dayNumberEdgeInsets + this.px(4f)

                day.moreIndicatorFrame = RectF(
                        daysRect.left + this.px(4f),
                        day.frame.bottom - moreIndicatorHeight - this.px(4f),
                        day.frame.right - this.px(4f),
                        day.frame.bottom - this.px(4f)
                )

                day.eventsFrame = RectF(
                        day.frame.left + this.px(4f),
                        eventTop,
                        day.frame.right - this.px(4f),
                        day.moreIndicatorFrame.top - this.px(4f)
                )
            }

            // Layout Events for the month
            dayBackgroundColors.clear()
            eventLabels.clear()

            // Each event walks its dates in order; later events overwrite earlier background
            // colors for the same date.
            for (event in events) {
                val dateRange = DateRange(event.startDate, event.endDate)
                val dates = dateRange.extractDates()

                if (event.backgroundColor != null) {
                    // Background colors are applied only to dates that Util.shouldHideEventFromDay
                    // keeps, the same filter the labels use below.
                    val shownDates = dates.filter { !Util.shouldHideEventFromDay(event.startDate, event.endDate, it) }.toMutableList()
                    for (date in shownDates) {
                        dayBackgroundColors[date] = event.backgroundColor
                    }}

                val color = event.color
                val labelTextColor = Util.textColorForBackgroundColor(event.color)

                var lastLabel: CalendarEventLabel? = null
                var lastLabelTop = -1f

                for (date in dates) {
                    if (Util.shouldHideEventFromDay(event.startDate, event.endDate, date)) {
                        continue
                    }

                    val dateString = DateUtils.formatDate(date, DateUtils.SYSTEM_DATE_FORMAT)

                    // Dates outside the built cells, such as neighbouring months when they are
                    // hidden, find no cell and are skipped.
                    val day = calendarDaysLookup[dateString]
                    if (day != null) {
                        day.eventCount = day.eventCount + 1

                        // The cell's next free slot, or the top of its event area if no label is
                        // there yet.
                        val eventTop = if (day.eventTop == -1f) day.eventsFrame.top else day.eventTop

                        var tooltip = false
                        // If a label at this slot would reach the bottom of the event area, the
                        // event is counted in moreCount instead; clearing lastLabel makes the next
                        // day that fits start a new bar.
                        if (eventTop + eventNameHeight + this.px(eventNameInsets.y*2f) >= day.eventsFrame.bottom) {
                            day.moreCount = day.moreCount + 1
                            lastLabel = null
                            tooltip = true
                        }

                        if (!tooltip) {
                            day.displayedEventCount += 1

                            // The bar widens only when this cell's free slot has exactly the same
                            // y as the last bar, so a new week row, or a cell with more labels
                            // stacked above, starts a new label.
                            if (lastLabel != null && lastLabelTop != -1f && eventTop == lastLabelTop) {
                                lastLabel.frame.right = day.eventsFrame.right
                            } else {
                                lastLabel = CalendarEventLabel().apply {
                                    title = event.title
                                    backgroundColor = color
                                    textColor = labelTextColor
                                    frame = RectF(
                                            day.eventsFrame.left,
                                            eventTop,
                                            day.eventsFrame.right,
                                            eventTop + eventNameHeight + this@CalendarMonthView.px(eventNameInsets.y*2f)
                                    )
                                }
                                eventLabels.add(lastLabel)
                                lastLabelTop = eventTop
                            }

                            // The next event in this cell goes 4 dp below the bar just placed or
                            // widened.
                            day.eventTop = lastLabel.frame.bottom + this.px(4f)
                        }
                    }
                }

            }

        }

    }

    /**
     * Maps a calendarDays index to its cell rectangle: column is index % 7 and row is index / 7,
     * so index 9 gives column 2, row 1.
     */
    fun getRectForDay(day: Int): RectF {
        var day = day
        // With neighbouring months hidden, index 0 is the 1st, so the offset puts it under its
        // weekday column.
        if (UserPreferences.shouldHideNeighboringMonths) {
            day += startDayOfWeek
        }

        val column = day % 7
        val row = floor((day / 7f).toDouble()).toInt()

        return RectF(
                daysRect.left + column * daySize.x,
                daysRect.top + row * daySize.y,
                daysRect.left + column * daySize.x + daySize.x,
                daysRect.top + row * daySize.y + daySize.y
        )
    }

    /**
     * A new size needs new cell frames, so layout (and through it calculateLayout) runs again.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        this.requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // startDate is only set by updateDisplayDateInfo; before that there are no days to draw.
        if (!::startDate.isInitialized) {
            return
        }

        // Same lock as calculateLayout and setEvents, so frames, labels and colors are read in a
        // consistent state.
        synchronized(events) {
            // Month name
            centerTextPaint.color = monthNameColor
            centerTextPaint.textSize = monthNameFontSize.toFloat()
            centerTextPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText(monthName, (width / 2).toFloat(), monthNamePadding + monthNameHeight.toFloat(), centerTextPaint)

            // Day names
            centerTextPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            centerTextPaint.color = dayNamesColor

            // The fallback keeps the width from dividing by zero if dayNames is empty.
            val dayNameWidth = if (dayNames.isNotEmpty()) (dayNamesRect.width() / dayNames.size) else dayNamesRect.width()

            for (i in 0..dayNames.size - 1) {
                dayNameRect.left = dayNamesRect.left + i * dayNameWidth
                dayNameRect.top = dayNamesRect.top
                dayNameRect.right = dayNamesRect.left + i * dayNameWidth + dayNameWidth
                dayNameRect.bottom = dayNamesRect.bottom

                centerTextPaint.textSize = dayNamesFontSize.toFloat()
                canvas.drawText(dayNames[i], dayNameRect.centerX(), dayNamesRect.top + dayNamesHeight, centerTextPaint)
            }

            // Days
            for (day in calendarDays) {
                val date = day.date

                dayFrame.left = day.frame.left
                dayFrame.top = day.frame.top
                dayFrame.right = day.frame.right
                dayFrame.bottom = day.frame.bottom

                // Fill order for a cell: an event background color, else the shift-color bands,
                // else the default gray.
                val backgroundColor = dayBackgroundColors[date]

                var firstCellColor: Int
                var lastCellColor: Int

                if (backgroundColor != null) {
                    fillPaint.color = backgroundColor
                    canvas.drawRect(dayFrame, fillPaint)

                    firstCellColor = backgroundColor
                    lastCellColor = backgroundColor
                } else if (day.shiftColors.isNotEmpty()) {
                    // Each band gets an equal share of the cell height; three colors in a 90-pixel
                    // cell give 30-pixel bands.
                    val shiftColorHeight = dayFrame.height() / day.shiftColors.size

                    for (i in 0..day.shiftColors.size - 1) {
                        shiftColorFrame.left = dayFrame.left
                        shiftColorFrame.top = dayFrame.top + (i*shiftColorHeight)
                        shiftColorFrame.right = dayFrame.right
                        shiftColorFrame.bottom = dayFrame.top + (i*shiftColorHeight) + shiftColorHeight + if (i < day.shiftColors.size - 1) 1 else 0 // Overlap the next band by one pixel

                        fillPaint.color = day.shiftColors[i]
                        canvas.drawRect(shiftColorFrame, fillPaint)
                    }

                    // The top band picks the contrast color for the day number and the bottom band
                    // the one for the indicators drawn lower in the cell.
                    firstCellColor = day.shiftColors.first()
                    lastCellColor = day.shiftColors.last()

                } else {
                    fillPaint.color = dayBackgroundColor
                    canvas.drawRect(dayFrame, fillPaint)

                    firstCellColor = dayBackgroundColor
                    lastCellColor = dayBackgroundColor
                }

                // A square of dayNumberSize plus an inset on each side, centred horizontally and
                // pushed down by the selection stroke width.
                dayNumberContainerRect.left = day.frame.centerX() - (dayNumberSize + dayNumberEdgeInsets + dayNumberEdgeInsets) / 2f
                dayNumberContainerRect.top = day.frame.top + dayStrokePaint.strokeWidth
                dayNumberContainerRect.right = dayNumberContainerRect.left + dayNumberSize + dayNumberEdgeInsets + dayNumberEdgeInsets
                dayNumberContainerRect.bottom = dayNumberContainerRect.top + dayNumberSize + dayNumberEdgeInsets + dayNumberEdgeInsets

                // Equality works because selectedDate and day.date are both start-of-day values.
                if (selectedDate != null && date == selectedDate) {
                    insetDayFrame.set(dayFrame)
                    // Insetting by half the stroke keeps the whole outline inside the cell.
                    insetDayFrame.inset(dayStrokePaint.strokeWidth / 2f, dayStrokePaint.strokeWidth / 2f)
                    dayStrokePaint.color = Color.WHITE
                    canvas.drawRect(insetDayFrame, dayStrokePaint)
                }

                // Days from other months get a translucent white wash over the fill and any
                // selection outline, and text contrast is then judged against the wash color.
                if (date.monthOfYear != startDate.monthOfYear) {
                    fillPaint.color = Color.argb(180, 255, 255, 255)
                    canvas.drawRect(dayFrame, fillPaint)
                    firstCellColor = fillPaint.color
                    lastCellColor = fillPaint.color
                }

                var dayNumberTextColor = Util.textColorForBackgroundColor(firstCellColor)

                // Today gets a white circle with a black ring and a black number whatever the cell
                // color is.
                if (date == startOfToday) {
                    fillPaint.color = Color.WHITE
                    canvas.drawOval(
                            dayNumberContainerRect,
                            fillPaint
                    )

                    dayNumberTextColor = Color.BLACK
                    dayNumberStrokePaint.color = Color.BLACK
                    canvas.drawOval(
                            dayNumberContainerRect,
                            dayNumberStrokePaint
                    )
                }

                // Coordinates are floored to whole pixels; the number is drawn centred on this
                // rectangle with a baseline 4 pixels below its height.
                dayNumberRect.left = floor((dayNumberContainerRect.left + dayNumberEdgeInsets).toDouble()).toFloat()
                dayNumberRect.top = floor((dayNumberContainerRect.top + dayNumberEdgeInsets).toDouble()).toFloat()
                dayNumberRect.right = floor((dayNumberContainerRect.left + dayNumberEdgeInsets).toDouble()).toFloat() + dayNumberSize
                dayNumberRect.bottom = floor((dayNumberContainerRect.top + dayNumberEdgeInsets).toDouble()).toFloat() + dayNumberHeight
                // Day number
                boldCenterTextPaint.textSize = dayNumberFontSize.toFloat()
                boldCenterTextPaint.color = dayNumberTextColor
                canvas.drawText(String.format("%d", day.dayNumber), dayNumberRect.centerX(), dayNumberRect.top + dayNumberHeight + 4, boldCenterTextPaint)

                // More indicator
                if (useCondensedView || day.displayedEventCount == 0 && day.moreCount > 0) {
                    // This branch runs in condensed view, or when the cell has events but none fit
                    // as a label; it draws a dot below the day number if the cell has any events.
                    if (day.eventCount > 0) {
                        var color = Util.textColorForBackgroundColor(lastCellColor)
                        antiAliasedFillPaint.color = color
                        canvas.drawCircle(day.frame.centerX(), (day.frame.centerY() + (dayNumberContainerRect.height() / 2f)),
                                this.px(3f).toFloat(),
                                antiAliasedFillPaint
                        )
                    }
                } else if (day.moreCount > 0) {
                    // Otherwise the count of events that did not fit is drawn right-aligned in the
                    // bottom corner of the cell.
                    var color = Util.textColorForBackgroundColor(lastCellColor)
                    rightTextPaint.color = color
                    rightTextPaint.textSize = moreIndicatorFontSize.toFloat()
                    canvas.drawText(String.format(Locale.US, "+%d more", day.moreCount), day.moreIndicatorFrame.right,
                            day.moreIndicatorFrame.bottom, rightTextPaint)
                }
            }

            // Labels are drawn after every cell so bars spanning several cells sit above the cell
            // fills.
            if (!useCondensedView) {
                // Event labels
                for (label in eventLabels) {
                    fillPaint.color = label.backgroundColor
                    canvas.drawRoundRect(label.frame, this.px(4f).toFloat(), this.px(4f).toFloat(), fillPaint)

                    textPaint.textSize = eventNameFontSize.toFloat()
                    textPaint.color = label.textColor
                    canvas.save()
                    // Clipping cuts long titles at the bar edge; save and restore remove the clip
                    // before the next label.
                    canvas.clipRect(label.frame)
                    canvas.drawText(label.title, label.frame.left + this.px(eventNameInsets.x), label.frame.bottom - this.px(eventNameInsets.y), textPaint)
                    canvas.restore()
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for every event, including the first down, keeps the rest of the gesture
        // coming to the detector.
        gestureDetector?.onTouchEvent(event)


        return true
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Confirmed single taps arrive only once a double tap is ruled out, so a double tap does
         * not also select the date.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val date = dateForPoint(e.x, e.y)
            if (date != null && interactionListener != null) {
                interactionListener!!.onDateSelected(date)
            }

            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val date = dateForPoint(e.x, e.y)
            if (date != null && interactionListener != null) {
                interactionListener!!.onDateDoubleTapped(date)
            }

            return true
        }
    }

    /**
     * Replaces the whole event list under the lock, then requests layout so labels and background
     * colors are rebuilt.
     */
    fun setEvents(events: Array<CalendarEvent>) {
        synchronized(this.events) {
            this.events.clear()
            this.events.addAll(events.toList())
        }

        this.requestLayout()
    }

    /**
     * Rebuilds the days so shift colors come from the given calendar, unless
     * previewSchedulerCalendar is set.
     */
    fun setSchedulerCalendar(schedulerCalendarObject: SchedulerCalendarObject) {
        overrideSchedulerCalendar = schedulerCalendarObject
        updateDisplayDateInfo()
    }

    /**
     * Returns the date of the first cell whose frame contains the point, or null for the header,
     * grid gaps or outside the grid.
     */
    fun dateForPoint(x: Float, y: Float): DateTime? {
        val day = calendarDays.firstOrNull { it.frame.contains(x, y) }
        return day?.date
    }

    fun monthNamePadding(): Int {
        return this.px(6f)
    }

    fun dayNamesPadding(): Int {
        return this.px(10f)
    }

    /**
     * Converts dp to pixels for the current density and truncates toward zero; at a density of
     * 2.625, px(3f) gives 7.875, so 7.
     */
    fun px(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
}
