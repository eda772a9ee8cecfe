/*
 * Renders one month as a grid of day cells whose backgrounds are split into horizontal bands of
 * the active scheduler calendar's shift colors for that date. The whole grid is painted into an
 * off-screen bitmap by an AsyncTask started on each layout pass, using the size captured at that
 * moment. onDraw shows the cached bitmap, or an animated spinner while it is null. setDisplayDate
 * records the requested month, clears the cache and requests layout, and a generation counter
 * makes sure only the newest task's bitmap is kept. getBitmap writes the shared layout fields
 * while holding bitmapLockObject.
 */
package com.ixvaza.firehousescheduler.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.View
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.calendar.SchedulerCalendarObject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import kotlin.math.ceil
import kotlin.math.floor

class MiniMonthView : View {
    /**
     * Written by setDisplayDate and copied into displayMonth/displayYear only inside getBitmap;
     * the initial 1 is replaced when init calls setDisplayDate.
     */
    private var requestedDisplayMonth: Int = 1
    private var requestedDisplayYear: Int = 1
    private var displayMonth: Int = DateTime().monthOfYear
    private var displayYear: Int = DateTime().year
    private var startOfToday: DateTime = DateTime().withTimeAtStartOfDay()
    private var startDate: DateTime = DateTime()
    private var numberOfDaysInMonth: Int = 0
    private var startDayOfWeek: Int = 0
    private var monthNamePaint: Paint = Paint()
    private var monthName: String = ""
    private var monthNameHeight: Int = 0
    private var monthNameRect: RectF = RectF()
    private var monthNamePadding: Int = 0
    private var dayBackgroundPaint: Paint = Paint()
    private var numberOfDayRows: Int = 0
    private var daysRect: RectF = RectF()
    private var daySize: PointF = PointF()
    private var dayNumberPaint: Paint = Paint()
    private var dayNumberSize: Point = Point()
    private var calendarDays: ArrayList<CalendarDay> = ArrayList<CalendarDay>()
    /**
     * Held for all of getBitmap, so two background builds never write the layout fields and
     * calendarDays at the same time.
     */
    private val bitmapLockObject: Any = Any()
    private var cachedBitmap: Bitmap? = null
    /**
     * Bumped on every date change and layout pass; a task whose captured value no longer matches
     * has its result discarded.
     */
    private var bitmapGeneration: Int = 0
    val shiftColorFrame: RectF = RectF()
    var progressFrame: RectF = RectF()

    val spinnerBackgroundPaint: Paint = Paint()
    val spinnerForegroundPaint: Paint = Paint()

    val bitmapPaint: Paint = Paint()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        monthName = "Month"

        val context = this.context
        monthNamePaint.textSize = Util.px(context, 16f).toFloat()
        monthNamePaint.color = Color.BLACK
        monthNamePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        monthNamePaint.textAlign = Paint.Align.CENTER

        monthNamePadding = Util.px(context, 8f)

        dayNumberPaint.textSize = Util.px(context, 10f).toFloat()
        dayNumberPaint.color = Color.BLACK
        dayNumberPaint.textAlign = Paint.Align.CENTER
        dayNumberPaint.flags = Paint.ANTI_ALIAS_FLAG

        dayBackgroundPaint.color = Color.rgb(242, 242, 242)

        spinnerBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        spinnerBackgroundPaint.color = adjustAlpha(Color.DKGRAY, 0.3f)
        spinnerBackgroundPaint.style = Paint.Style.STROKE
        spinnerBackgroundPaint.strokeWidth = Util.px(context, 4f).toFloat()

        spinnerForegroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        spinnerForegroundPaint.color = Color.DKGRAY
        spinnerForegroundPaint.style = Paint.Style.STROKE
        spinnerForegroundPaint.strokeWidth = Util.px(context, 4f).toFloat()

        setDisplayDate(displayMonth, displayYear)
    }

    /**
     * Clearing the bitmap makes onDraw show the spinner until the layout pass this triggers
     * produces a new bitmap.
     */
    fun setDisplayDate(month: Int, year: Int) {
        requestedDisplayMonth = month
        requestedDisplayYear = year

        bitmapGeneration++
        cachedBitmap = null
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        calculateLayout()
    }

    private fun calculateLayout() {
        val canvasWidth = width
        val canvasHeight = height
        // Every layout pass starts a new generation, even for an unchanged date, so results from
        // tasks started earlier are dropped; a zero-sized pass still bumps it but starts no task.
        val generation = ++bitmapGeneration

        if (canvasWidth > 0 && canvasHeight > 0) object : AsyncTask<Void, Void, Bitmap>() {
            override fun doInBackground(vararg params: Void): Bitmap? {
                // The bitmap is built off the main thread using the size captured at layout time;
                // onPostExecute runs on the UI thread and swaps the finished bitmap in if it is
                // still the latest one requested.
                return getBitmap(canvasWidth, canvasHeight)
            }

            override fun onPostExecute(result: Bitmap?) {
                // onPostExecute runs on the UI thread, so this comparison and the swap happen in
                // order with setDisplayDate and onDraw.
                if (generation == bitmapGeneration) {
                    cachedBitmap = result
                    invalidate()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // Calculate progress frame size
        val progressFrameSideSize = Util.px(context, 40f).toFloat()
        // A square of side Util.px(context, 40f), centered in the view, used for the spinner.
        progressFrame = RectF(width / 2f - progressFrameSideSize / 2, height / 2f - progressFrameSideSize / 2,
                width / 2f + progressFrameSideSize / 2, height / 2f + progressFrameSideSize / 2)
    }

    /**
     * day is zero-based; with startDayOfWeek 3, day 10 gives offset 13, so column 6 and row 1.
     */
    private fun getRectForDay(day: Int): RectF {
        // Offset by the weekday the month starts on
        val dayDisplayOffset = startDayOfWeek + day

        val columnNumber = dayDisplayOffset % 7
        val rowNumber = floor((dayDisplayOffset.toFloat() / 7f).toDouble()).toInt()

        val left = daysRect.left + daySize.x * columnNumber.toFloat()
        val right = daysRect.left + daySize.x * columnNumber.toFloat() + daySize.x
        val top = daysRect.top + daySize.y * rowNumber.toFloat()
        val bottom = daysRect.top + daySize.y * rowNumber.toFloat() + daySize.y

        return RectF(left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Forces onLayout, and therefore a bitmap rebuilt at the new size.
        requestLayout()
    }

    /**
     * Recomputes all month geometry from the requested date and the given size, then paints the
     * full grid into a new ARGB_8888 bitmap.
     */
    private fun getBitmap(width: Int, height: Int): Bitmap {
        synchronized(bitmapLockObject) {
            displayMonth = requestedDisplayMonth
            displayYear = requestedDisplayYear

            startDate = DateTime()
                    .withYear(displayYear)
                    .withMonthOfYear(displayMonth)
                    .withDayOfMonth(1)
                    .withTimeAtStartOfDay()

            // Determine number of days in the month and start day
            numberOfDaysInMonth = startDate.dayOfMonth().maximumValue
            startDayOfWeek = DateUtils.normalizedDayOfWeek(startDate.dayOfWeek)
            // Leading blank cells count toward the rows: 31 days starting at offset 5 give 36/7,
            // rounded up to 6 rows; 28 days at offset 0 give 4.
            numberOfDayRows = ceil(((numberOfDaysInMonth + startDayOfWeek).toFloat() / 7f).toDouble()).toInt()

            // Build the month name
            val monthNameDateFormatter = DateTimeFormat.forPattern("MMMM yyyy")
            monthName = monthNameDateFormatter.print(startDate)

            // Map out the calendar days
            calendarDays.clear()
            // When no calendar is active, every day keeps an empty shiftColors list and is drawn
            // gray.
            val calendarObject: SchedulerCalendarObject? = CalendarService.sharedInstance.activeSchedulerCalendar
            for (i in 0 until numberOfDaysInMonth) {
                val calendarDay = CalendarDay()
                calendarDay.dayNumber = i + 1
                calendarDays.add(calendarDay)

                if (calendarObject != null) {
                    val calendarEntity: CalendarEntity = calendarObject.calendarEntity
                    val shiftMonthAndDayDate = DateTime()
                            .withYear(displayYear)
                            .withMonthOfYear(displayMonth)
                            .withDayOfMonth(calendarDay.dayNumber)
                            .withTimeAtStartOfDay()

                    // Looked up day by day with a start-of-day date in the displayed month.
                    calendarDay.shiftColors = calendarEntity.getShiftScheduleColorsForDate(shiftMonthAndDayDate)
                }
            }

            // Get the start of today
            startOfToday = DateTime().withTimeAtStartOfDay()

            // Calculate the month name rect
            var rect = Rect()

            monthNamePaint.getTextBounds(monthName, 0, monthName.length, rect)
            monthNameHeight = rect.height()
            // The title band starts monthNamePadding from the top and is as tall as the measured
            // text; the day grid begins one more padding below it.
            monthNameRect = RectF(0f, monthNamePadding.toFloat(), width.toFloat(), (monthNamePadding + monthNameHeight).toFloat())

            // Determine necessary size to draw day numbers
            dayNumberPaint.getTextBounds("00", 0, 2, rect)
            // The height of "00" sets a fixed band for centering day numbers vertically, so one-
            // and two-digit days line up.
            dayNumberSize = Point(rect.width(), rect.height())

            // Calculate the days rect
            daysRect = RectF(0f, (monthNameRect.bottom + monthNamePadding), width.toFloat(), height.toFloat())
            // Cell sizes are rounded up to whole pixels: a width of 300 gives 43-pixel columns.
            daySize = PointF(ceil((daysRect.width() / 7f).toDouble()).toFloat(), ceil((daysRect.height() / numberOfDayRows.toFloat()).toDouble()).toFloat())

            // Calculate day rects
            for (i in 0 until numberOfDaysInMonth) {
                val day = calendarDays[i]
                val dayFrame = getRectForDay(i)
                // Leave a border between adjacent day frames.
                if (dayFrame.left > 0) dayFrame.left += Util.px(context, 1f)
                if (dayFrame.top > 0) dayFrame.top += Util.px(context, 1f)

                day.frame = dayFrame
                // drawText later uses this band's bottom as the baseline, which puts the number
                // near the middle of the cell.
                day.dayNumberFrame = RectF(dayFrame.left, dayFrame.centerY() - dayNumberSize.y / 2f,
                        dayFrame.right, dayFrame.centerY() + dayNumberSize.y / 2f)
            }

            // Draw and cache the result
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Draw month name
            canvas.drawText(monthName, (width / 2).toFloat(), (monthNamePadding + monthNameHeight).toFloat(), monthNamePaint)

            // Draw day text and background
            for (calendarDay in calendarDays) {
                if (!calendarDay.shiftColors.isEmpty()) {
                    // A 30-pixel-tall cell with 3 shift colors gets 10-pixel bands starting at
                    // offsets 0, 10 and 20.
                    val heightPerShift = calendarDay.frame.height() / calendarDay.shiftColors.size

                    for (j in 0 until calendarDay.shiftColors.size) {

                        shiftColorFrame.left = calendarDay.frame.left
                        shiftColorFrame.top = calendarDay.frame.top + heightPerShift * j
                        shiftColorFrame.right = calendarDay.frame.right
                        // Every band but the last extends one pixel into the next, so fractional
                        // heights leave no seam; the last ends at the cell's bottom.
                        shiftColorFrame.bottom = calendarDay.frame.top + heightPerShift * j + heightPerShift + if (j < calendarDay.shiftColors.size - 1) 1 else 0

                        dayBackgroundPaint.color = calendarDay.shiftColors[j]
                        // Only the color set in the final pass survives the loop, so the number's
                        // text color follows the bottom band.
                        dayNumberPaint.color = Util.textColorForBackgroundColor(calendarDay.shiftColors[j])

                        canvas.drawRect(shiftColorFrame, dayBackgroundPaint)
                    }
                } else {
                    // Days with no shift colors get a light gray cell.
                    dayBackgroundPaint.color = Color.LTGRAY
                    dayNumberPaint.color = Util.textColorForBackgroundColor(Color.LTGRAY)

                    canvas.drawRect(calendarDay.frame, dayBackgroundPaint)
                }

                // Draw day number
                val dayNumberText = String.format("%d", calendarDay.dayNumber)
                canvas.drawText(dayNumberText, calendarDay.dayNumberFrame.centerX(), calendarDay.dayNumberFrame.bottom, dayNumberPaint)
            }

            return bitmap
        }
    }

    /**
     * Scales only the alpha channel: DKGRAY's alpha of 255 times 0.3 is 76.5, which rounds to 77.
     */
    fun adjustAlpha(color: Int, factor: Float): Int {
        val alpha = Math.round(Color.alpha(color) * factor)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    override fun onDraw(viewCanvas: Canvas) {

        // Copying the property into a local lets Kotlin smart-cast it to non-null for drawBitmap.
        val cachedBitmap = cachedBitmap

        super.onDraw(viewCanvas)

        // Calculate and show progress indicator while waiting for bitmap to be ready
        if (cachedBitmap == null) {
            // The arc's start angle follows the clock's millisecond part: 250 ms gives 0.25, an
            // arc starting at 90 degrees, so one full turn per second.
            val precentComplete: Float = (DateTime().millis % 1000).toFloat() / 1000
            viewCanvas.drawOval(progressFrame, spinnerBackgroundPaint)
            // The invalidate that follows asks for another frame every time, so the spinner keeps
            // moving until a bitmap is stored.
            viewCanvas.drawArc(progressFrame, precentComplete * 360f, 30f, false, spinnerForegroundPaint)

            // Kick off animation
            invalidate()
        } else {
            viewCanvas.drawBitmap(cachedBitmap, 0f, 0f, bitmapPaint)
        }
    }

    /**
     * frame and dayNumberFrame are lateinit and are only assigned in getBitmap's second loop,
     * before any drawing reads them.
     */
    class CalendarDay {
        lateinit var frame: RectF
        lateinit var dayNumberFrame: RectF
        var dayNumber: Int = 0
        var shiftColors: List<Int> = emptyList()
    }
}
