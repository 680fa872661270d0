/*
 * Draws a horizontally scrollable heatmap of daily values, one column per week and one row per
 * weekday, with each cell coloured by a bucket chosen from its value. Styled attributes and the
 * public properties supply colours, sizes and value bounds. SetDate sorts the entries, pads the
 * range out to whole SolarCalendar months and to at least numVisibleMonth months, then fills a
 * week-by-weekday grid of bucket indices and works out where the month labels sit. onMeasure
 * derives the cell size and the pan limit from the space it is given. onDraw paints the weekday
 * labels, then the grid and month labels shifted by panX, which horizontal drags move between 0
 * and panMax.
 */
package com.talvelio.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.manage.DatabaseManager
import com.talvelio.common.R
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.TypeConverter

import java.util.Arrays
import java.util.Collections

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

import org.joda.time.DateTime

class CalendarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * One input sample: the day it belongs to and the value that picks its colour bucket.
     */
    class CalendarChartData(var dateTime: DateTime, var data: Float) {
        companion object{
            // Returns a copy of the given entries ordered by date
            fun sort(data: Array<CalendarChartData>): Array<CalendarChartData> {
                val dataList = ArrayList(Arrays.asList(*data))
                // Collections.sort is stable, so entries with equal dates keep their input order;
                // in SetDate the later of two entries for the same cell overwrites the earlier.
                Collections.sort(dataList) { first, second -> first.dateTime.compareTo(second.dateTime) }
                return dataList.toTypedArray()
            }
        }
    }

    private lateinit var textPaint: TextPaint
    private lateinit var chartPaint: Array<Paint>

    /**
     * Derived from numVisibleMonth with integer division before the fraction is added, e.g. 2
     * months gives 62 / 7 = 8, plus 1.5 = 9.5 weeks.
     */
    var numVisibleWeeks: Float = 0f

    /**
     * Grid indexed [week column][row], where row 0 is Saturday. A value of -1 leaves the cell
     * undrawn, 0 uses zeroColor, and 1 to resolution-1 are the blended shades. It stays null until
     * SetDate, and onDraw draws nothing while it is null.
     */
    private var data: Array<IntArray>? = null

    /**
     * Width of the weekday label column, meaning the widest weekday name plus xAxisGap; the grid
     * starts right of it.
     */
    private var xLabelSize: Float = 0.0f

    /**
     * Height of the month label row above the grid, meaning the text height plus yAxisGap.
     */
    private var yLabelSize: Float = 0.0f

    /**
     * Month names and their centres, counted in week columns, filled by SetDate in the same order.
     */
    private lateinit var xLabel: Array<String>

    private lateinit var xLabelPos: FloatArray

    /**
     * Scratch values reused by onDraw for the top-left corner of the current cell.
     */
    private var xShape = 0.0f

    private var yShape = 0.0f

    /**
     * Horizontal scroll offset in pixels, kept between 0 and panMax; onDraw shifts the grid left
     * by this amount.
     */
    private var panX = 0.0f

    /**
     * Largest useful panX, meaning the full content width minus the visible grid width; onMeasure
     * recomputes it.
     */
    private var panMax: Float = 0.0f

    // region properties
    var zeroColor: Int by Delegates.observable(0) { _, _, _ -> invalidate() }

    var minColor: Int by Delegates.observable(0) { _, _, _ -> invalidate() }

    var maxColor: Int by Delegates.observable(0) { _, _, _ -> invalidate() }

    var textColor: Int by Delegates.observable(0) { _, _, _ -> invalidate() }

    var gap: Float by Delegates.observable(0f) { _, _, _ -> invalidate() }

    /**
     * Side length of each square cell. Every onMeasure pass overwrites it, so the attribute value
     * only holds until layout.
     */
    var shapeWidth: Float by Delegates.observable(0f) { _, _, _ -> invalidate() }

    /**
     * Count of colour buckets; chartPaint is built with this many entries only in initPainters,
     * and SetDate's bucket indices assume the two sizes match.
     */
    var resolution: Int by Delegates.observable(0) { _, _, _ -> invalidate() }

    var textSize: Float by Delegates.observable(0f) { _, _, _ -> invalidate() }

    var numVisibleMonth : Int by Delegates.observable(0){
        // Keeps numVisibleWeeks in step, since onMeasure sizes the cells from it.
        _, _, _ -> numVisibleWeeks = numVisibleMonth * 31 / 7 + 1.5f
        invalidate()
    }

    /**
     * Values below dataMinValue get bucket 0 and values at or above dataMaxValue get the top
     * bucket.
     */
    var dataMinValue: Float by Delegates.observable(0f) { _, _, _ -> invalidate() }

    var dataMaxValue: Float by Delegates.observable(0f) { _, _, _ -> invalidate() }

    /**
     * Weekday labels read this on every draw, but month names are fetched in SetDate, so they only
     * change after SetDate runs again.
     */
    var isFarsi: Boolean by Delegates.observable(false) { _, _, _ -> invalidate() }
    // endregion

    private val defaultZeroColor: Int = Color.rgb(235, 235, 235)
    private val defaultMinColor: Int = Color.rgb(160, 219, 250)
    private val defaultMaxColor: Int = Color.rgb(27, 158, 234)
    private val defaultTextColor: Int = Color.rgb(0, 0, 0)
    private val defaultGap: Int = TypeConverter.dp2px(context, 3)
    private val defaultShapeWidth: Int = TypeConverter.dp2px(context, 25)
    private val defaultResolution: Int = 2
    private val defaultTextSize: Float = TypeConverter.sp2px(context, 14).toFloat()
    private val defaultMinMonth: Int = 2
    private val defaultMinValue = 10f
    private val defaultMaxValue = 100f

    /**
     * Declared above init on purpose: initPainters and CalculateXLabelSize read these gaps, and
     * they would still be 0 if they were initialised later.
     */
    private val xAxisGap = TypeConverter.dp2px(context, 20).toFloat()

    private val yAxisGap = TypeConverter.dp2px(context, 6).toFloat()

    /**
     * Order matters here: the attributes must set the properties before initPainters copies them
     * into paints, and textPaint must exist before CalculateXLabelSize measures with it.
     */
    init {
        context.theme.obtainStyledAttributes(
                attrs, R.styleable.CalendarChart, defStyleAttr, 0).apply {

            initByAttributes(this)
            recycle()
            initPainters()
            CalculateXLabelSize()
        }

    }

    private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is what lets the detector go on to report scrolls for this
        // gesture.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX is positive when the finger moves left, so panX grows and later weeks
            // scroll into view.
            panX+=distanceX
            panX= max(0.0f, min(panMax, panX))
            invalidate()
            return true
        }
    })

    /**
     * Rebuilds the text and cell paints from the current properties and derives yLabelSize from
     * the text height.
     */
    private fun initPainters() {

        textPaint = TextPaint().apply {
            color = textColor
            textSize = this@CalendarChart.textSize
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        chartPaint = Array(resolution){
            Paint().apply {
                if(it==0)
                    color = zeroColor
                else
                    color = interpolateColor(minColor,maxColor, (it-1).toFloat()/(resolution-2))
                style = Paint.Style.FILL
                isAntiAlias = true
            }
        }

        yLabelSize = textPaint.descent() - textPaint.ascent() + yAxisGap

        requestLayout()
    }

    /**
     * Blends the two colours in HSV space, component by component, and ignores alpha.
     */
    private fun interpolateColor(colorStart: Int,colorEnd: Int,fraction: Float): Int {
        val start = FloatArray(3)
        val end = FloatArray(3)
        Color.colorToHSV(colorStart, start)
        Color.colorToHSV(colorEnd, end)

        // A colour with zero saturation has no meaningful hue, so it borrows the other colour's
        // hue; otherwise a blend from grey would pass through unrelated hues.
        if (start[1] == 0f) {
            start[0] = end[0]
        }
        if (end[1] == 0f) {
            end[0] = start[0]
        }
        for(i in 0..2)
        {
            end[i] = interpolate(start[i], end[i], fraction)
        }
        return Color.HSVToColor(end)
    }

    /**
     * Measures all seven weekday names and keeps the widest, so the label column fits every row.
     */
    private fun CalculateXLabelSize() {
        var weekDayWidths = ArrayList<Float>(10)
        for(i in 0..6)
        {
            weekDayWidths.add(textPaint.measureText(SolarCalendar.getWeekDayStr(isFarsi,i)))
        }
        xLabelSize = weekDayWidths.max() ?: 0f
        xLabelSize+=xAxisGap

        requestLayout()
    }

    private fun interpolate(start: Float, end: Float, fraction: Float): Float {
        return start + fraction * (end - start)
    }

    private fun initByAttributes(attributes: TypedArray) {
        zeroColor = attributes.getColor(R.styleable.CalendarChart_zero_color, defaultZeroColor)
        minColor = attributes.getColor(R.styleable.CalendarChart_min_color, defaultMinColor)
        maxColor = attributes.getColor(R.styleable.CalendarChart_max_color, defaultMaxColor)
        textColor = attributes.getColor(R.styleable.CalendarChart_text_color, defaultTextColor)
        gap = attributes.getDimension(R.styleable.CalendarChart_gap, defaultGap.toFloat())
        shapeWidth = attributes.getDimension(R.styleable.CalendarChart_shape_width, defaultShapeWidth.toFloat())
        textSize = attributes.getDimension(R.styleable.CalendarChart_text_size, defaultTextSize)
        resolution = attributes.getInteger(R.styleable.CalendarChart_resolution, defaultResolution)
        numVisibleMonth = attributes.getInteger(R.styleable.CalendarChart_min_month, defaultMinMonth)
        numVisibleWeeks = numVisibleMonth * 31 / 7 + 1.5f
        dataMaxValue = attributes.getFloat(R.styleable.CalendarChart_max_value, defaultMaxValue)
        dataMinValue = attributes.getFloat(R.styleable.CalendarChart_min_value, defaultMinValue)
    }

    private val minWidth = 300
    private val minHeight = 100
    /**
     * The layout sizes minus padding decide the cell side: when both are exact the cell fits both
     * limits, when one is exact the other size is derived from it, and otherwise minWidth and
     * minHeight are used.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthModeSpec = MeasureSpec.getMode(widthMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingRight - paddingLeft

        val heightModeSpec = MeasureSpec.getMode(heightMeasureSpec)

        val heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom

        val widthIsExactly = widthModeSpec == MeasureSpec.EXACTLY
        val heightIsExactly = heightModeSpec == MeasureSpec.EXACTLY

        if (widthIsExactly && heightIsExactly) {
            shapeWidth = min((widthSize - xLabelSize) / numVisibleWeeks - gap, ((heightSize - yLabelSize) / 7 - gap))
            setMeasuredDimension(widthSize, heightSize)
        }
        else if(widthIsExactly){
            shapeWidth = (widthSize - xLabelSize) / numVisibleWeeks - gap
            setMeasuredDimension(widthSize, (((shapeWidth+gap)*7) + yLabelSize).toInt())
        }
        else if(heightIsExactly){
            shapeWidth = ((heightSize - yLabelSize) / 7 - gap)
            setMeasuredDimension((((shapeWidth+gap)*numVisibleWeeks) + xLabelSize).toInt(), heightSize)
        }
        else{
            val width = minWidth - paddingRight - paddingLeft
            val height = minHeight - paddingTop - paddingBottom
            shapeWidth = min((width - xLabelSize) / numVisibleWeeks - gap, ((height - yLabelSize) / 7 - gap))
            setMeasuredDimension((((shapeWidth+gap)*numVisibleWeeks) + xLabelSize).toInt(), (((shapeWidth+gap)*7) + yLabelSize).toInt())
        }
        val oldPanMax = panMax
        // Content width of all week columns minus the area right of the day labels. Before SetDate
        // there are no weeks of data.
        panMax = max(numVisibleWeeks,(data?.size ?: 0).toFloat()) * (shapeWidth  + gap)-  (measuredWidth-xLabelSize)
        // When the limit changes, the view jumps to the right end, so the latest weeks are shown
        // first.
        if (panMax != oldPanMax) panX = panMax
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        // Calls performClick when the finger lifts, so click handling and accessibility see the
        // touch as a click.
        if (event.action == MotionEvent.ACTION_UP){
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Entries must be set before anything is drawn. Each call replaces the whole grid and the
     * month labels, then requests a new layout so panMax is recomputed.
     */
    fun SetDate(data: Array<CalendarChartData>){
        // the paints and label width follow the properties set since init (colours, text, resolution)
        initPainters()
        CalculateXLabelSize()
        val dates = CalendarChartData.sort(data)
        // After sorting, the last entry is the latest date and the first is the earliest. An empty
        // array has neither, and shows the months up to today with no days filled.
        val dataEnd = (dates.lastOrNull()?.dateTime ?: DateTime.now()).withTimeAtStartOfDay()
        val dataStart = (dates.firstOrNull()?.dateTime ?: DateTime.now()).withTimeAtStartOfDay()

        val solarCalendarEnd =  SolarCalendar(dataEnd)
        val solarCalendarStart = SolarCalendar(dataStart)

        // Counts the days after the last entry up to the end of its month; endDate becomes that
        // month's last day.
        val numDaysOfLastMonth = solarCalendarEnd.getDaysInMonth() - solarCalendarEnd.date
        val endDate = dataEnd.plusDays(numDaysOfLastMonth)

        // Counts the days before the first entry within its month; startDate becomes that month's
        // first day.
        var numDaysBeforeFirstDayOfFirstMonth = solarCalendarStart.date-1
        var startDate = dataStart.minusDays(numDaysBeforeFirstDayOfFirstMonth)
        // The result is treated as a day count here and divided by 30.025 to get an approximate
        // month count.
        var numMonthsNeeded = DatabaseManager.RobustDayDiff(startDate, endDate)
        numMonthsNeeded = Math.round(numMonthsNeeded/30.025f)

        if(numMonthsNeeded<numVisibleMonth){
            // Steps back by the missing months less half a month, so the jump lands mid-month;
            // snapping to the 1st then adds the missing months, e.g. one missing month steps back
            // 15 days into the previous month.
            val additionalDays =
                ((numVisibleMonth - numMonthsNeeded - 0.5) * 30.025f).toInt()
            var tempDate: DateTime = startDate.minusDays(additionalDays)
            val d = SolarCalendar(tempDate).date - 1
            tempDate = tempDate.minusDays(d)
            startDate=tempDate
            numDaysBeforeFirstDayOfFirstMonth += additionalDays + d
            numMonthsNeeded = numVisibleMonth
        }

        // Joda's dayOfWeek runs from Monday = 1 to Sunday = 7, so (dayOfWeek + 1) % 7 makes
        // Saturday 0, Sunday 1 and so on up to Friday 6. This is the row index.
        var inverseFinalDateDays = (endDate.dayOfWeek + 1)%7
        var inverseStartDateDays = (startDate.dayOfWeek + 1)%7
        // The start is moved back to the Saturday on or before startDate, and the end forward to
        // the Saturday after endDate, so the span is a whole number of weeks, e.g. an endDate on
        // Friday (6) gains 1 day.
        val startDateAdjusted = startDate.minusDays(inverseStartDateDays)
        val endDateAdjusted = endDate.plusDays(7-inverseFinalDateDays)
        val numWeeks = DatabaseManager.RobustDayDiff(startDateAdjusted,endDateAdjusted) / 7
        // Every cell starts at -1 and stays undrawn unless one of the three passes below sets it.
        this.data = Array(numWeeks) { IntArray(7) }
        this.data!!.forEach { it -> Arrays.fill(it,-1) }

        for(i in (0 until numDaysOfLastMonth)){
            // Maps a day i days before endDate to a row and a count of weeks back from the last
            // column, e.g. with endDate on Tuesday (3) and i = 5 the cell is row 5 (Thursday), one
            // column before the last.
            val x = (((inverseFinalDateDays-i)%7+7)%7)
            val y = (x - inverseFinalDateDays + i) / 7
            this.data!![numWeeks - y - 1][x] = 0
        }

        dates.forEach {
            val dayDiff = DatabaseManager.RobustDayDiff(it.dateTime.toDateTime(), endDate)
            val x = (((inverseFinalDateDays-dayDiff)%7+7)%7)
            val y = (x - inverseFinalDateDays + dayDiff) / 7
            // Buckets by linear position, e.g. min 10, max 100, resolution 5 and a value of 55
            // give (45 / 90) * 3 + 1 = 2.5, which floors to bucket 2.
            if (it.data < dataMinValue)
                this.data!![numWeeks - y - 1][x] = 0
            else if (it.data >= dataMaxValue) {
                this.data!![numWeeks - y - 1][x] = resolution - 1
            } else {
                val value = ((it.data - dataMinValue) / (dataMaxValue - dataMinValue) * (resolution - 2) + 1)

                this.data!![numWeeks - y - 1][x] = floor( value).toInt()
            }
        }

        // Counts forward from startDate in column 0, marking the padding days before the first
        // entry as empty cells.
        for(i in (0 until numDaysBeforeFirstDayOfFirstMonth)){
            val x = (i + inverseStartDateDays) % 7
            val y = (i + inverseStartDateDays - x) / 7
            this.data!![y][x] = 0
        }

        xLabel = Array(numMonthsNeeded) { "NA" }
        xLabelPos = FloatArray(numMonthsNeeded)
        var monthStartDate = startDate
        // Row of startDate within column 0, so currentDay / 7 is a fractional column position.
        var currentDay = (((startDate.dayOfWeek+1)%7))
        for(i in 0 until numMonthsNeeded){
            var solar = SolarCalendar(monthStartDate)
            val numDays = solar.getDaysInMonth()
            val monthStartWeek = currentDay / 7f
            currentDay += numDays
            val total =
                monthStartWeek + currentDay / 7f
            monthStartDate = monthStartDate.plusDays(numDays)
            // The label goes at the midpoint of the month's start and end positions, e.g. a 31-day
            // month starting on Monday spans 2/7 to 33/7, so its centre is at 2.5 columns.
            xLabelPos[i] = total*0.5f
            xLabel[i] = solar.getMonthStr(isFarsi)
        }

        requestLayout()
    }



    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        data?.let{
            val baselineTop = -textPaint.ascent()
            // This baseline offset puts the middle of the text on the y passed to drawText, which
            // centres each weekday name in its row.
            val baselineCentre = baselineTop - ((textPaint.descent() - textPaint.ascent()) / 2F)

            for (y in 0..6) {
                // Row y is drawn with weekday index (y + 6) % 7 from SolarCalendar.
                val weekDayName = SolarCalendar.getWeekDayStr(isFarsi,(y + 6) % 7)
                canvas.drawText(
                    weekDayName,
                    (xLabelSize - xAxisGap) / 2,
                    yLabelSize + (y + 0.5f) * (shapeWidth + gap) + baselineCentre,
                    textPaint
                )
            }

            // The clip keeps cells that are panned left from drawing over the weekday labels.
            canvas.clipRect(xLabelSize, 0f, width.toFloat(), height.toFloat())
            canvas.save()
            canvas.translate(-panX ,0f)

            for (x in data!!.indices)
                for (y in data!![x].indices) {

                    if (data!![x][y] < 0)
                        continue

                    xShape = xLabelSize + (gap + shapeWidth) * x
                    yShape = yLabelSize + (gap + shapeWidth) * y

                    canvas.drawRect(
                        xShape,
                        yShape,
                        xShape + shapeWidth,
                        yShape + shapeWidth,
                        chartPaint[data!![x][y]]
                    )
                }

            // Month labels are drawn while the translation is still in effect, so they scroll
            // together with their columns.
            xLabel.forEachIndexed { index, s ->
                canvas.save()

                val labelX = xLabelSize + xLabelPos[index] * (shapeWidth + gap)- gap * 0.5F
                // Shifting down by the ascent puts the top of the text at the top of the view.
                canvas.translate(labelX , -textPaint.ascent())
                canvas.drawText(s, 0f, 0f, textPaint)
                canvas.restore()
            }
            canvas.restore()
        }
    }


}
