/*
 * Shows study statistics as six pages in a pager driven by the tab row: a calendar chart with goal
 * streaks, four daily line charts (three word-count series and one duration series read through
 * getListen), and a bar chart of word counts per Leitner slot. onCreate builds the whole view tree
 * in code and asks DatabaseManager for all statistics. handleGetStatistics receives the list,
 * reverses it so the newest entry is last, and lets PrepareStatistics turn it into one entry per
 * day up to today; only then are the tabs, pager and settings button shown.
 * ScreenSlidePagerAdapter builds the pages, and each page reads the activity's statistics,
 * totalDays, appIndex, wpIndex and leitner fields directly through act while it builds its chart.
 * The Leitner page fills the leitner counters from a second asynchronous query and redraws its
 * bars when the final item arrives.
 */
package com.talvelio.common

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.database.StatisticsData
import com.exception.ELog
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.utils.Utils
import com.google.android.material.tabs.TabLayout
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.TypeConverter
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CalendarChart

import java.util.Arrays
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Fields below are written in onCreate, handleGetStatistics or PrepareStatistics and then read by
 * the nested page classes through act, so no page may be built before statistics is assigned and
 * prepared.
 */
class StatisticsActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR_TAB_ONLY) {
    internal lateinit var tabLayout: TabLayout
    /**
     * True when the features product is owned; when false, the series is cut to the newest
     * minTimeSeries days and the pager opens on tab 1 instead of the calendar.
     */
    internal var hasProduct = false

    /**
     * Both indices are restored in onCreate from user preferences stored as enum ordinals;
     * appIndex is passed to getListen and wpIndex to getWordCount by the pages.
     */
    internal lateinit var appIndex: StatisticsData.AppStatisticsIndex
    internal lateinit var wpIndex: StatisticsData.WPStatisticsIndex
    private lateinit var appSelectorRoot: FrameLayout
    /**
     * One entry per day, oldest first and ending today once PrepareStatistics has run; every page
     * indexes it by position, so x value i on a line chart is statistics[i].
     */
    private lateinit var statistics: ArrayList<StatisticsData>
    internal lateinit var pagerAdapter: ScreenSlidePagerAdapter
    internal lateinit var pager: ViewPager
    private lateinit var loading: ProgressBar
    private var persian = false
    /**
     * Lower bound on the series length after padding, and the exact length kept when hasProduct is
     * false.
     */
    private val minTimeSeries = 5
	/**
	 * Word count per Leitner slot, indexed by a pack's stat minus 1, so it covers stat values 1 to
	 * 5; BarChartPage zeroes and fills it.
	 */
	private var leitner = IntArray(5);
	/**
	 * Starts at 1 and gains the day gap between every pair of neighbouring entries in
	 * PrepareStatistics, counted after the extension to today but before padding and trimming; an
	 * empty list leaves it at 1. LineChartPage divides totals by it for the daily average.
	 */
	private var totalDays = 1;

    companion object {
        private var ClearTask: Boolean = false
    }

    /**
     * Must agree with the six tab titles built in onCreate and with the page kinds chosen in
     * ScreenSlidePagerAdapter.instantiateItem.
     */
    private val NUM_PAGES = 6
    /**
     * Builds every view in code: the settings button in the top end corner, the tab row to its
     * start, the pager below the tab row and a centred progress bar. All but the progress bar
     * start GONE and stay hidden until handleGetStatistics has a valid list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hasProduct = PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, true)
        persian = ZApplication.isFarsi

        val root = RelativeLayout(this)
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Swiping is disabled; pages are switched through the tabs
        pager = object : ViewPager(this) {
            override fun onTouchEvent(ev: MotionEvent): Boolean {
                return false
            }

            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        }
        // The stored value is an ordinal mapped back to the enum; with nothing stored it falls
        // back to 0, the first constant.
        appIndex = StatisticsData.AppStatisticsIndex.values()[SettingsManager.userPreferences.getInt("pref_statisticsLastAppSelect", 0)]

        wpIndex = StatisticsData.WPStatisticsIndex.values()[SettingsManager.userPreferences.getInt("pref_statisticsWPSelect", 0)]

        // 100 by 80 are unscaled sizes; h is read below after ScaleParams, so the icon uses
        // whatever height ScaleParams left in the params.
        val appLogoParams = RelativeLayout.LayoutParams(100, 80)
        appSelectorRoot = FrameLayout(this)
        appSelectorRoot.setBackgroundColor(GetThemeColor(R.attr.ColorBars))
        appSelectorRoot.isClickable = true
        appSelectorRoot.isFocusable = true
        // The id is what the tab row's START_OF rule refers to, so the tabs end where this button
        // begins.
        appSelectorRoot.id = R.id.appLogo
        appSelectorRoot.visibility = View.GONE
        appLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        appLogoParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        root.addView(appSelectorRoot, appLogoParams)
        ScaleParams(appSelectorRoot, S_SIZE)
        val padding = (20 * ZApplication.psm).toInt()
        // The settings icon is a square of the container height minus the padding, centred in the
        // frame.
        val h = appSelectorRoot.layoutParams.height - padding
        val settingsLogo = ImageView(this)
        settingsLogo.layoutParams = FrameLayout.LayoutParams(h, h, Gravity.CENTER)
        settingsLogo.scaleType = ImageView.ScaleType.FIT_CENTER
        settingsLogo.setImageResource(R.drawable.ic_settings)
        settingsLogo.background = null
        appSelectorRoot.addView(settingsLogo)
        appSelectorRoot.setOnClickListener(SettingsDialogClickListener(this))


        tabLayout = TabLayout(this)
        // The pager is placed BELOW R.id.toolbar, so this id puts the pager under the tab row.
        tabLayout.id = R.id.toolbar
        tabLayout.visibility = View.GONE
        tabLayout.setBackgroundColor(GetThemeColor(R.attr.ColorBars))
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        val tabLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 80)
        tabLayout.setSelectedTabIndicatorHeight(0)
        tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        tabLayoutParams.addRule(RelativeLayout.START_OF, appSelectorRoot.id)
        root.addView(tabLayout, tabLayoutParams)
        ScaleParams(tabLayout, S_HEIGHT_M)
        tabLayout.addOnTabSelectedListener(StatisticsTabListener(this))




        for (page in 0 until NUM_PAGES) {
            // Tab position equals pager position: 0 is the calendar, 1 to 4 are the line charts
            // for indices 0 to 3, and 5 is the Leitner bar chart.
            val title: String = when (page) {
                0 -> {
                    resources.getString(R.string.calendar)
                }
                1 -> {
                    resources.getString(R.string.wcW)
                }
                2 -> {
                    resources.getString(R.string.wcY)
                }
				3 -> {
                    resources.getString(R.string.wcY2W)
				}
                4 -> {
                    resources.getString(R.string.lstn)
                }
                5 -> {
                    resources.getString(R.string.leitner)
                }
                else -> {
                    "Unknown"
                }
            }
            val tabTitle = TextView(this)
            tabTitle.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tabTitle.gravity = Gravity.CENTER
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
            tabTitle.setTextColor(GetThemeColor(R.attr.ColorTextPale))
            tabTitle.setPadding(12, 0, 12, 0)
            tabTitle.text = title
            ScaleParams(tabTitle, S_TEXT_SIZE or S_PADDING)
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabTitle))

            // Remove the default padding of the tab view just added
            val tabStrip = tabLayout.getChildAt(0) as LinearLayout
            tabStrip.getChildAt(tabLayout.tabCount - 1).setPadding(0, 0, 0, 0)
        }

        pager.id = R.id.default_pager
        pager.visibility = View.GONE
        // With six pages a limit of 5 keeps every page alive once created, so the adapter's charts
        // array stays current and RebuildData reaches each page built so far.
        pager.offscreenPageLimit = 5
        pagerAdapter = ScreenSlidePagerAdapter(this)
        pager.adapter = pagerAdapter
        val pagerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT)
        pagerParams.addRule(RelativeLayout.BELOW, R.id.toolbar)
        pagerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        root.addView(pager, pagerParams)

        // Keeps the tab row in step when the current item changes in code, since swiping cannot
        // change it.
        pager.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val tab = tabLayout.getTabAt(position)
                tab!!.select()
            }
        })

        loading = ProgressBar(this)
        val loadingParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        root.addView(loading, loadingParams)

        // Without the product the pager and tab row start on the first line chart rather than the
        // calendar.
        if (!hasProduct) {
            pager.currentItem = 1
            val tab = tabLayout.getTabAt(1)
            tab!!.select()
        }

        // The result is delivered as a Message to handleGetStatistics through a
        // WeakReferenceHandler.
        DatabaseManager.GetAllStatistics(ZActivity.Companion.WeakReferenceHandler(handleGetStatistics))

        setContentView(root)
    }

    /**
     * On a wrong message type only a log line is written, so the progress bar stays up and all
     * content stays hidden. On success the list is reversed so its last entry is the newest, and
     * PrepareStatistics runs before any view becomes visible because the chart pages read the
     * prepared list when they are built.
     */
    val handleGetStatistics = { message: Message? ->
        if (message != null) {
            if (message.what != DatabaseManager.MessageType.STATISTICS_LIST.ordinal) {
                ELog.Log("Wrong message type for getting statistics list type: " +
                        message.what.toString() + "  " + this.javaClass.simpleName)
            } else {
                @Suppress("UNCHECKED_CAST")
                statistics = message.obj as ArrayList<StatisticsData>
                statistics.reverse()
                PrepareStatistics()
                loading.visibility = View.GONE
                appSelectorRoot.visibility = View.VISIBLE
                tabLayout.visibility = View.VISIBLE
                pager.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Turns the raw list into a series of one entry per day ending today, with every date read in
     * the Asia/Tehran zone. An empty list becomes five empty days ending today; otherwise the
     * series is extended to today, inner gaps are filled, a short series is padded at the front to
     * minTimeSeries, and without the product only the newest five days are kept.
     */
    private fun PrepareStatistics() {
        if (statistics.size == 0) {
            // Inserting at 0 while i counts up puts today minus 4 first and today last, giving
            // five entries for the five days ending today.
            for (i in 0 until minTimeSeries) {
                statistics.add(0,
                    StatisticsData(DateTime.now(DateTimeZone.forID("Asia/Tehran"))
                        .minusDays(i)
                        .withTimeAtStartOfDay()
                        .millis))
            }
        } else {
            // Days after the newest stored entry up to today are appended one by one, each built
            // from lastItem.
            val nowDate = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            var lastDate = DateTime(statistics[statistics.size - 1].date, DateTimeZone.forID("Asia/Tehran"))
            val lastItem = statistics[statistics.size - 1]
            while (DatabaseManager.RobustDayDiff(lastDate.toDateTime(), nowDate.toDateTime()) > 0) {
                lastDate = lastDate.plusDays(1)
                statistics.add(statistics.size, StatisticsData(lastDate.millis, lastItem))
            }


	    	// Fill in the days missing between stored entries
            var i = 1
            // Example: neighbours dated the 10th and 13th give diff 3; the inner loop inserts the
            // 11th and then the 12th at i, stepping i after each, so the list reads 10, 11, 12, 13
            // and the outer i++ moves past the 13th. totalDays gains the full 3 for that pair.
            while (i < statistics.size) {
                val prev = statistics[i - 1]
                val next = statistics[i]
                val prevTime = DateTime(prev.date, DateTimeZone.forID("Asia/Tehran"))
                val nextTime = DateTime(next.date, DateTimeZone.forID("Asia/Tehran"))

                // RobustDayDiff gives the day count from prev to next; neighbours one day apart
                // give 1 and nothing is inserted between them.
                var diff = DatabaseManager.RobustDayDiff(prevTime.toDateTime(), nextTime.toDateTime())
				totalDays += diff;
                val prevItem = statistics[i - 1]
                while (diff > 1) {
					diff--;
					// Decreasing diff makes nextTime.minusDays(diff) ascend, so fillers land in
					// date order; each one is built from the earlier neighbour, prevItem.
					statistics.add(i, StatisticsData(nextTime.minusDays(diff).millis, prevItem))
                    i++
                }
                i++
            }

            // Pad the series to the minimum length
            // A short series gets empty entries in front, each one day before the current first.
            // The chart then always has at least `minTimeSeries` points.
            while (statistics.size < minTimeSeries) {
               val firstDate = DateTime(statistics[0].date, DateTimeZone.forID("Asia/Tehran")).minusDays(1)
               statistics.add(0, StatisticsData(firstDate.millis))
            }

            // Removing from index 0 drops the oldest entries, so the kept five days still end
            // today.
            if (!hasProduct) {
                while (statistics.size > minTimeSeries) {
                    statistics.removeAt(0)
                }
            }
        }
    }


    /**
     * Adapter of image tiles: each position yields a new width-by-height frame with a rounded
     * colorPrimary background and the drawable from drawableList inset by offset on every side.
     * convertView is never reused, getItem returns null and getItemId returns -1, so a caller can
     * identify a tile only by its position.
     */
    class AppSelectAdapter(val act: StatisticsActivity, val drawableList: IntArray, val width: Int, val height: Int, val offset: Int)
        : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layout = FrameLayout(act)
            layout.layoutParams = AbsListView.LayoutParams(width, height)
            layout.background = CustomDrawable.FullRoundRectangle(width, height,
                ZActivity.GetThemeColor(act, R.attr.colorPrimary), offset)
            val image = ImageView(act)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
            params.setMargins(offset, offset, offset, offset)
            image.layoutParams = params
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.background = null
            image.setImageResource(drawableList[position])
            layout.addView(image)
            return layout
        }

        override fun getCount(): Int {
            return drawableList.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return -1L
        }
    }

    /**
     * Maps pager positions to page classes and keeps each created page in charts, indexed by
     * position, so RebuildData can refresh them.
     */
    class ScreenSlidePagerAdapter(internal var act: StatisticsActivity) : PagerAdapter() {
        val charts = arrayOfNulls<BasePage?>(act.NUM_PAGES)

        /**
         * Each page adds its own root to collection in its constructor, so this method only
         * records the page and returns root as the key that isViewFromObject compares against.
         * Positions 1 to 4 become line chart indices 0 to 3.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val basePage: BasePage
            if (position == 0) {
                basePage = calendarChartPage(act, collection)
            } else if (position <= 4) {
                basePage = LineChartPage(act, collection, position - 1)
            } else {
                basePage = BarChartPage(act, collection)
            }

            charts[position] = basePage
            return basePage.root
        }

        /**
         * Only the view is removed; the page stays in charts until instantiateItem for the same
         * position replaces it.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return act.NUM_PAGES
        }

        /**
         * Positions never instantiated are still null and are skipped.
         */
        fun RebuildData() {
            for (page in charts) {
                page?.RebuildData()
            }
        }
    }

    /**
     * Common base of the pages: each subclass constructor sets root, and the inner formatters wrap
     * the shared number and time formatting for chart axes and data points. RebuildData does
     * nothing unless overridden, and BarChartPage does not override it.
     */
    open class BasePage {
        open fun RebuildData() {}

        internal lateinit var root: LinearLayout

        /**
         * Axis labels in the short time form from a value in seconds; getFormattedValueDetailed
         * gives the long form used in the duration page titles and ignores its yAxis argument.
         */
        inner class AxisTimeFormatter(private val persian: Boolean) : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                return TimeFormatter(value, persian)
            }

            fun getFormattedValueDetailed(value: Float, yAxis: YAxis): String {
				return TimeFormatterDetailed(value, persian);
			}
        }

        /**
         * Data-point labels in the short time form, value in seconds.
         */
        inner class ValueTimeFormatter(private val persian: Boolean) : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return TimeFormatter(value, persian)
            }

        }

        /**
         * Axis labels and, below, data-point labels for counts, both through NumberFormatter.
         */
        inner class AxisNumberFormatter(private val persian: Boolean) : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                return NumberFormatter(value, persian)
            }

        }

        inner class ValueNumberFormatter(private val persian: Boolean) : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return NumberFormatter(value, persian)
            }

        }

	    /**
	     * Examples: 2,500,000 gives 2.5M, 2,500 gives 2.5K, 3.456 rounds to 3.46 and 7 gives 7.
	     * The bounds are strict, so exactly 1000 prints as 1000. Locale.ENGLISH fixes digits and
	     * decimal point before the optional StringFormatPersian conversion.
	     */
	    private fun NumberFormatter(value: Float, persian: Boolean) : String {
		    val valueDouble = value.toDouble()
		    var output: String
		    if (valueDouble > 1000000) {
			    output = String.format(Locale.ENGLISH, "%.1f%s", valueDouble / 1000000,
					    if (persian) "میلیون" else "M")
		    } else if (valueDouble > 1000) {
			    output = String.format(Locale.ENGLISH, "%.1f%s", valueDouble / 1000,
					    if (persian) "هزار" else "K")
		    } else if (value % 1 != 0f) {
			    output = String.format(Locale.ENGLISH, "%.2f", (Math.round(value * 100)) / 100f)
		    } else {
			    output = String.format(Locale.ENGLISH, "%.0f", value)
		    }

            if (persian) {
                output = StringFormatPersian.format(output)
            }
            return output
        }

		/**
		 * The value is seconds truncated to Int, and at most the two largest units are shown: 3725
		 * gives 1h 2m with the seconds dropped, 125 gives 2m 5s, 3600 gives 1h and 0 gives 0s.
		 */
		private fun TimeFormatter(value: Float, persian: Boolean) : String {
			var output = ""
            val i = value.toInt()
            val hr = i / 3600
			val min = i % 3600 / 60;
			val sec = i % 60;

			if(hr != 0) {
				output += "" + hr + "h" + (if (min != 0) " " + min + "m" else "");
			}
			else if (min != 0) {
				output += "" + min + "m" + (if (sec != 0) " " + sec + "s" else "");
			} else {
				output += "" + sec + "s";
            }

            if (persian) {
                output = StringFormatPersian.format(output)
            }

			return output;
        }

		/**
		 * Same split into hours, minutes and seconds as TimeFormatter, with full unit words, so
		 * 100 seconds gives a minute part of 1 and a second part of 40; Persian output goes
		 * through formatTimed rather than format.
		 */
		private fun TimeFormatterDetailed(value: Float, persian: Boolean) : String {
			var output = ""
            val i = value.toInt()
            val hr = i / 3600
			val min = i % 3600 / 60;
			val sec = i % 60;

			if(hr != 0) {
				output += "" + hr + "hour " + (if (min != 0) " " + min + "minute" else "");
			}
			else if (min != 0) {
				output += "" + min + "minute " + (if (sec != 0) " " + sec + "second" else "");
			} else {
				output += "" + sec + "second";
            }

            if (persian) {
                output = StringFormatPersian.formatTimed(output)
            }

			return output;
        }

    }


    /**
     * One line chart page: index 0 to 2 read word counts with getWordCount, index 3 reads seconds
     * with getListen. The constructor styles the chart, builds the data instantly and then styles
     * the single data set, which exists only after BuildData(true); later rebuilds and zoom
     * changes refill that same set.
     */
    @SuppressLint("UseSparseArrays")
    class LineChartPage(private val act: StatisticsActivity, container: ViewGroup, private val index: Int)
        : BasePage(), OnChartGestureListener {
        private lateinit var chart: LineChart
        /**
         * Daily values, one per statistics entry, before averaging; InitializeDataList groups them
         * into chart points.
         */
        private lateinit var data: FloatArray
        /**
         * Last stored group width; InitializeDataList returns early when the new width equals it.
         */
        private var averageWindow = 0
        private var animated = false

        init {
            val inflater = LayoutInflater.from(act)
            root = inflater.inflate(R.layout.statistics_plot_page, container, false) as LinearLayout

            chart = root.findViewById(R.id.chart)

            chart.setDrawGridBackground(false)
            chart.isDragEnabled = true
            chart.isScaleXEnabled = true
            chart.isScaleYEnabled = true
            chart.isDragDecelerationEnabled = true
            chart.isDoubleTapToZoomEnabled = true
            chart.description = null

            chart.axisLeft.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            chart.axisLeft.textColor = act.GetThemeColor(android.R.attr.textColor)
            chart.axisLeft.setDrawGridLines(true)
            chart.axisLeft.setDrawAxisLine(false)
            chart.axisLeft.axisMinimum = 0f
            chart.axisRight.isEnabled = false

            chart.xAxis.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            chart.xAxis.textColor = act.GetThemeColor(android.R.attr.textColor)
            chart.xAxis.setDrawGridLines(false)
            chart.xAxis.setAvoidFirstLastClipping(true)
            chart.xAxis.granularity = 1f
            chart.xAxis.isGranularityEnabled = true
            chart.setExtraOffsets(0f, 0f, 0f, (20 * act.GetTextScale()) / ZApplication.density)

            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            val axisFormatter: ValueFormatter
            val valueFormatter: ValueFormatter
            // The duration page gets time formatters; the cast to AxisTimeFormatter in BuildData
            // relies on index 3 always taking this branch.
            if (index != 3) {
                axisFormatter = AxisNumberFormatter(act.persian)
                valueFormatter = ValueNumberFormatter(act.persian)
            } else {
                axisFormatter = AxisTimeFormatter(act.persian)
                valueFormatter = ValueTimeFormatter(act.persian)
            }
            // Must be set before BuildData, which reads the formatter back from axisLeft to format
            // the title texts.
            chart.axisLeft.valueFormatter = axisFormatter
            chart.xAxis.valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // x values are list positions; the clamp maps any position outside 0..size-1
                    // to the nearest entry, and each label is the SolarCalendar day followed by
                    // its month name.
                    val i = max(0, min(act.statistics.size - 1, value.toInt()))
                    val t = DateTime(act.statistics[i].date, DateTimeZone.forID("Asia/Tehran")).toDateTime()
                    val c = SolarCalendar(t)
                    var str = c.date.toString()
                    if (act.persian) {
                        str = StringFormatPersian.format(str)
                    }
                    return "$str ${c.getMonthStr(act.persian)}"
                }
            }
            // With more than 30 days the x zoom shows about 30 of them, centred 15 before the end
            // so the newest month is in view; e.g. 90 entries zoom by 3 and centre on position 75.
            if (act.statistics.size > 30) {
                chart.zoom(act.statistics.size / 30f, 1f, 0f, 0f)
                chart.centerViewTo(act.statistics.size - 15f, 0f, YAxis.AxisDependency.LEFT)
            }

            BuildData(true)
            // Valid only because BuildData(true) has just installed chart.data with exactly one
            // set.
            val set = chart.data.getDataSetByIndex(0) as LineDataSet
            set.mode = LineDataSet.Mode.CUBIC_BEZIER
            set.valueFormatter = valueFormatter

            val colorArgb = act.GetThemeColor(R.attr.ColorGraph)
            // The same colour with alpha 0 ends the fill gradient, so the area under the line
            // fades out toward the bottom.
            val colorFull = Color.argb(0, Color.red(colorArgb), Color.green(colorArgb), Color.blue(colorArgb))

            set.setDrawFilled(true)
            set.color = colorArgb
            set.circleRadius = (10 * ZApplication.psm) / ZApplication.density
            set.circleHoleRadius = (5 * ZApplication.psm) / ZApplication.density
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // drawables only supported on api level 18 and above
                val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(colorArgb, colorArgb, colorFull))
                drawable.cornerRadius = 0f
                set.fillDrawable = drawable
            } else {
                set.fillColor = colorArgb
            }
            set.setDrawValues(false)
            set.isHighlightEnabled = false
            set.valueTextSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            set.valueTextColor = act.GetThemeColor(android.R.attr.textColor)

            chart.legend.isEnabled = false

            chart.invalidate()

            // Animate runs the entry animation only on its first call for this page.
            Animate()

            // Registered after the first build; onChartScale then regroups the points on every
            // zoom gesture.
            chart.onChartGestureListener = this

            val title1 = root.findViewById<View>(R.id.title1)
            act.ScaleParams(title1, act.S_TEXT_SIZE)
            val title2 = root.findViewById<View>(R.id.title2)
            act.ScaleParams(title2, act.S_TEXT_SIZE)

            container.addView(root)
        }

        /**
         * The index parameter shadows the field of the same name; every caller passes the field.
         */
        private fun GetValue(i: Int, index: Int): Double {
			if (index != 3) {
				return act.statistics[i].getWordCount(index, act.wpIndex);
			}
			else {
				return act.statistics[i].getListen(act.appIndex).toDouble();
			}
        }

        override fun RebuildData() {
            // The values change, so the set is refilled even when the averaging window does not.
            averageWindow = 0
            BuildData()
        }

        /**
         * Converts the statistics into daily values, fills the two title lines and hands off to
         * InitializeDataList. For word-count series other than INDEX_WCY2W each day after the
         * first is its difference from the day before; the duration series and INDEX_WCY2W use the
         * stored values as they are.
         */
        private fun BuildData(instant: Boolean = false) {
            data = FloatArray(act.statistics.size)
			val weekDays = 7;
			val monthDays = 30;

			var total = 0f;
			var thisWeek = 0f;
			var thisMonth = 0f;

            for (i in act.statistics.indices) {
				var current = 0f;
				// Cumulative counts are turned into daily increments
				if (i != 0 && index != StatisticsData.INDEX_WCY2W && index != 3) {
					current = (GetValue(i, index) - GetValue(i - 1, index)).toFloat()
				} else
				{
					current = GetValue(i, index).toFloat()
				}
				// total is summed before negatives are clamped, so a drop in a cumulative count
				// lowers the total, while the plotted value and the week and month sums count it
				// as 0.
				total += current;
				if (current < 0f) {
					current = 0f;
				}
				// size - i <= 7 selects the newest seven entries, and the next test the newest
				// thirty.
				if (act.statistics.size - i <= weekDays) {
					thisWeek += current;
				}
				if (act.statistics.size - i <= monthDays) {
					thisMonth += current;
				}
                // data was freshly allocated as zeros above, so += stores current.
                this.data[i] += current
            }

            val formatter = chart.axisLeft.valueFormatter

			if (index != 3) {
				// The daily average divides by totalDays, the span counted in PrepareStatistics,
				// not by the list length.
				val avg = total/act.totalDays;
				val avgStr = formatter.getAxisLabel(avg, chart.axisLeft);
				val totalStr = formatter.getAxisLabel(total, chart.axisLeft);
				root.findViewById<TextView>(R.id.title1).text = act.resources.getString(R.string.dailyAverage) + " " + avgStr;
				root.findViewById<TextView>(R.id.title2).text = act.resources.getString(R.string.totalNow) + " " + totalStr;
			} else {
				val timeFormatter = formatter as AxisTimeFormatter
				// Divides by 7 or 30, or by the list length when it is shorter, and rounds up to a
				// whole second; e.g. 700 seconds over the last seven days gives 100, shown as 1
				// minute and 40 seconds.
				var avgWeek = ceil((thisWeek / minOf(act.statistics.size, weekDays)).toDouble()).toFloat();
				val avgWeekStr = timeFormatter.getFormattedValueDetailed(avgWeek, chart.axisLeft);
				var avgMonth = ceil((thisMonth / minOf(act.statistics.size, monthDays)).toDouble()).toFloat();
				val avgMonthStr = timeFormatter.getFormattedValueDetailed(avgMonth, chart.axisLeft);

				root.findViewById<TextView>(R.id.title1).text =
					act.resources.getString(R.string.lastWeekAverage) + " " + avgWeekStr;
				root.findViewById<TextView>(R.id.title2).text =
					act.resources.getString(R.string.lastMonthAverage) + " " + avgMonthStr;
			}

            InitializeDataList(instant)
        }

        /**
         * The group width aims at about 15 points across the visible width: round(dataSize /
         * scaleX / 15), at least 1; e.g. 90 days unzoomed give 6, and at zoom 3 give 2. With
         * instant a fresh set is built and installed at the end; otherwise the chart's existing
         * set is cleared and refilled in place.
         */
        private fun InitializeDataList(instant: Boolean = false) {
            val data = chart.data as LineData?
            val dataSize = this.data.size

            val viewPortHandler = chart.viewPortHandler
            val newAverageWindow = max(1, Math.round(dataSize / viewPortHandler.scaleX / 15))
            if (newAverageWindow == averageWindow) {
                return
            }
            // Widths 1 and 2 are not stored, so a later call with the same width still rebuilds
            // the set.
            if (newAverageWindow >= 3) {
                averageWindow = newAverageWindow
            }

            val set = if (instant) LineDataSet(ArrayList(), "") else chart.data.getDataSetByIndex(0) as LineDataSet
            set.clear()

            var avgSum = 0f
            var avgCount = 0
            var counter = 0
            // Starting at 1 gives an all-zero series an axis maximum above zero.
            var peak = 1f
            // Example with width 3 and 7 days: position 0 is emitted alone, positions 1 to 3 are
            // averaged at x 3 and positions 4 to 6 at x 6; the last day always closes a group,
            // even a short one.
            for (i in this.data.indices) {
                avgSum += this.data[i]
                avgCount++

                if (i < newAverageWindow * counter && i != this.data.size - 1) continue // Average data to new range
                avgSum /= avgCount
                set.addEntry(Entry(i.toFloat(), avgSum))
                if (avgSum > peak) peak = avgSum

                counter++
                avgCount = 0
                avgSum = 0f
            }

            if (newAverageWindow == 1) {
                set.setDrawCircles(true)
                set.setDrawValues(true)
            } else {
                set.setDrawCircles(false)
                set.setDrawValues(false)
            }

            // Adds 5% headroom above the highest point.
            peak *= 1.05f
            // Duration axis in seconds with six forced labels: a peak below 30 gets a maximum of
            // 20 and a peak below 120 gets 120.
            if (index == 3) {
                chart.axisLeft.setLabelCount(6, true)
                if (peak < 30) {
                    chart.axisLeft.axisMaximum = 20f
				} else if (peak < 120) {
					chart.axisLeft.axisMaximum = 120f;
                } else {
					// Round the maximum up to whole hours or whole minutes
					val peakSec = Math.round(peak / 60);
					var ceilMin = 60L;
					val peakMin = peakSec / ceilMin;
					// peakSec holds the peak divided by 60 and rounded, peakMin that divided by 60
					// again; e.g. a peak of 5000 gives 83 and 1, so the maximum is 7200, while
					// 1000 gives 17 and 0, so the maximum is 1080.
					if (peakMin != 0L) {
						chart.axisLeft.axisMaximum = ((peakMin + 1) * ceilMin * ceilMin).toFloat();
					} else {
						chart.axisLeft.axisMaximum = ((peakSec + 1) * ceilMin).toFloat();
                    }

                }
            } else if (index == 2) {
                // This series keeps its peak as the maximum and only switches between 4 and 6
                // labels.
                if (peak < 2) {
                    chart.axisLeft.setLabelCount(4, true)
                } else {
                    chart.axisLeft.setLabelCount(6, true)
                }
                chart.axisLeft.axisMaximum = peak
            } else {
                // Indices 0 and 1 raise the maximum to one above a multiple of the step: a peak of
                // 10 becomes 13 with 4 labels and a peak of 20 becomes 25 with 6, while a peak
                // below 4 keeps its value with round(peak) + 1 labels.
                if (peak <= 16) {
                    val windowSize = 4f
                    if (peak < windowSize) {
                        chart.axisLeft.setLabelCount(Math.round(peak) + 1, true)
                        chart.axisLeft.axisMaximum = peak
                    } else {
                        chart.axisLeft.setLabelCount(4, true)
                        chart.axisLeft.axisMaximum = peak + (windowSize - ((peak - 1) % windowSize))
                    }
                } else {
                    chart.axisLeft.setLabelCount(6, true)
                    val windowSize = 6f
                    chart.axisLeft.axisMaximum = peak + (windowSize - ((peak - 1) % windowSize))
                }
            }
            // Only the first build installs the set; later calls changed the installed set in
            // place.
            if (instant)
                chart.data = LineData(set)

            chart.notifyDataSetChanged()
            chart.invalidate()
        }

        private fun Animate() {

            if (!animated) {
                chart.animateXY(600, 1000)
                animated = true
            }
        }

        /**
         * Zooming changes the visible width, so the group width is recomputed from the new scaleX.
         */
        override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
            InitializeDataList()
        }

        override fun onChartDoubleTapped(me: MotionEvent) {}
        override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}
        override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
        override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {}
        override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
        override fun onChartLongPressed(me: MotionEvent) {}
        override fun onChartSingleTapped(me: MotionEvent) {}

    }

    /**
     * Horizontal bars for the Leitner slots. The bars start at 0 and are updated only when the
     * last pack of the asynchronous list arrives; earlier messages only increment act.leitner.
     */
    class BarChartPage(private val act: StatisticsActivity, container: ViewGroup) : BasePage() {
        private lateinit var chart: HorizontalBarChart
        private var animated = false
        /**
         * Each message carries one pack as the Pair's second value, and arg1 equal to arg2 marks
         * the final message. A pack without wp or leitner is not counted, but a final message
         * still triggers the redraw.
         */
        private val handleGetLeitnerList = { message: Message? ->
            if (message != null) {
                if (message.what != DatabaseManager.MessageType.WP_LEITNER_PACK.ordinal) {
                    ELog.Log("Wrong message type for getting leitner list type: " +
                            message.what.toString() + "  " + this.javaClass.simpleName)
                } else {
					@Suppress("UNCHECKED_CAST")
                    val leitnerPack = (message.obj as Pair<Int, DatabaseManager.Companion.WPLeitnerPack?>).second
                    if(leitnerPack != null && leitnerPack.wp != null && leitnerPack.leitner != null) {
                        val counterIndex = leitnerPack.wp.stat - 1
                        act.leitner[counterIndex]++
                    }

                    // The last item of the list has arrived
                    if (message.arg1 == message.arg2) {
                        // Each counter is written into the y of its BarEntry, then data and chart
                        // are notified so the chart recalculates its ranges before the redraw.
                        for (i in act.leitner.indices) {
                            (chart.data.getDataSetByIndex(0) as BarDataSet).getValues()[i].y = act.leitner[i].toFloat()
                            (chart.data.getDataSetByIndex(0) as BarDataSet).notifyDataSetChanged()
                        }
                        chart.data.notifyDataChanged()
                        chart.notifyDataSetChanged()

                        chart.invalidate()
                    }
                }
            }
        }

        init {
            val inflater = LayoutInflater.from(act)
            root = inflater.inflate(R.layout.statistics_bar_page, container, false) as LinearLayout

            chart = root.findViewById(R.id.chart)

            chart.description = null
            chart.setDrawValueAboveBar(false)
            chart.setDrawGridBackground(false)
            chart.legend.isEnabled = false

            val axisFormatter = AxisNumberFormatter(act.persian)
            val valueFormatter = ValueNumberFormatter(act.persian)
            chart.axisLeft.valueFormatter = axisFormatter
            chart.axisLeft.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            chart.axisLeft.textColor = act.GetThemeColor(android.R.attr.textColor)
            chart.axisLeft.setDrawGridLines(true)
            chart.axisLeft.setDrawAxisLine(false)
            chart.axisLeft.axisMinimum = 0f

            chart.axisRight.isEnabled = false

            chart.xAxis.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            chart.xAxis.textColor = act.GetThemeColor(android.R.attr.textColor)
            chart.xAxis.setDrawGridLines(false)
            chart.xAxis.granularity = 1f
            chart.xAxis.isGranularityEnabled = true
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            val vFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return act.resources.getString(R.string.leitner_slot) + " " + StringFormatPersian.format(value.toInt() + 1, act.persian)
                }
            }
            chart.xAxis.valueFormatter = vFormatter

            // The counters live on the activity, so they are zeroed before this page starts its
            // query; one entry per slot at y 0 is the placeholder the handler later overwrites.
            Arrays.fill(act.leitner, 0)
            val values = ArrayList<BarEntry>(10)
            for (i in act.leitner.indices) {
                values.add(BarEntry(i.toFloat(), 0f))
            }

            val set = BarDataSet(values, "DataSet 1")
            set.isHighlightEnabled = false
            val color = act.GetThemeColor(R.attr.ColorGraph)
            set.color = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color))
            set.valueTextSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale() / ZApplication.density
            set.valueTextColor = act.GetThemeColor(android.R.attr.textColor)
            set.barBorderWidth = 2.5f
            set.barBorderColor = color

            val data = BarData(set)
            data.setValueFormatter(valueFormatter)

            chart.data = data

            // The slot labels come from the layout, so their count follows the layout's children
            // rather than leitner's size.
            val leitner = root.findViewById<LinearLayout>(R.id.leitner)
            for (i in 0 until leitner.childCount) {
                val slotLabel = leitner.getChildAt(i) as TextView
                slotLabel.text = act.resources.getString(R.string.leitner_slot) + " " + StringFormatPersian.format(i + 1, act.persian)
                val shape = slotLabel.background as GradientDrawable
                shape.setStroke(TypeConverter.dp2px(act, 3), act.GetThemeColor(R.attr.ColorBars))
                act.ScaleParams(slotLabel, act.S_TEXT_SIZE)
            }

            leitner.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so the equalising runs once, after the
                    // first layout has given the labels real widths; otherwise requestLayout would
                    // start it again.
                    leitner.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Give every slot label the width of the widest one
                    var widest = 0
                    for (i in 0 until leitner.childCount) {
                        widest = maxOf(widest, leitner.getChildAt(i).width)
                    }
                    for (i in 0 until leitner.childCount) {
                        leitner.getChildAt(i).layoutParams.width = widest
                    }
                    leitner.requestLayout()
                }
            })

            container.addView(root)

            // Started only after chart.data exists, because handleGetLeitnerList writes into it
            // when the final pack arrives.
            DatabaseManager.GetWPLeitnerList(null, ZActivity.Companion.WeakReferenceHandler(handleGetLeitnerList))
        }

        private fun Animate() {
            if (!animated) {
                chart.animateY(1000)
                animated = true
            }

        }


    }

    /**
     * Calendar page: passes each day's getListen value to CalendarChart and shows the best and the
     * current run of days that meet the study duration goal.
     */
    class calendarChartPage(private val act: StatisticsActivity, container: ViewGroup) : BasePage() {
        private var chart: CalendarChart

        init {
            val inflater = LayoutInflater.from(act)
            root = inflater.inflate(R.layout.statistics_calendar_page, container, false) as LinearLayout

            chart = root.findViewById(R.id.chart)
            chart.textSize = act.resources.getDimension(R.dimen.text_size_s) * act.GetTextScale()
            chart.textColor = act.GetThemeColor(android.R.attr.textColor)
            chart.isFarsi = act.persian
            chart.dataMaxValue = 3600f
            chart.resolution = 10
            chart.numVisibleMonth = 6

            BuildData()

            val bestStreakText = root.findViewById<View>(R.id.bestStreak)
            act.ScaleParams(bestStreakText, act.S_TEXT_SIZE)
            val currentStreakText = root.findViewById<View>(R.id.currentStreak)
            act.ScaleParams(currentStreakText, act.S_TEXT_SIZE)
            val bestStreakTitle = root.findViewById<View>(R.id.bestStreakTitle)
            act.ScaleParams(bestStreakTitle, act.S_TEXT_SIZE)
            val currentStreakTitle = root.findViewById<View>(R.id.currentStreakTitle)
            act.ScaleParams(currentStreakTitle, act.S_TEXT_SIZE)

            container.addView(root)
        }

        override fun RebuildData() {
            BuildData()
        }

        /**
         * goal is read from DatabaseManager on every build, so RebuildData picks up a changed
         * goal; it is also the chart's dataMinValue.
         */
        fun BuildData() {
			val goal = DatabaseManager.GetStudyDurationGoal()
			chart.dataMinValue = goal.toFloat()
            val calDat = arrayOfNulls<CalendarChart.CalendarChartData>(act.statistics.size)
            var curStreak = 0
            var bestStreak = 0
            var isLastStreak = false
            // Example: goal met on days 1 to 3, missed on day 4, met on days 5 and 6, missed
            // today: day 4 records a best of 3 and resets, today leaves the run of 2, so current
            // shows 2 and best shows 3. A missed day with no run in progress changes nothing.
            for (i in calDat.indices) {
				val listen: Int = act.statistics[i].getListen(act.appIndex)
				val day = DateTime(
					act.statistics[i].date,
					DateTimeZone.forID("Asia/Tehran")
				)
				val dayData = CalendarChart.CalendarChartData(
					day,
                    listen.toFloat()
				)

				// A missed goal on the last day (today) does not end the current streak
				if (listen >= goal) {
                    curStreak++
                    isLastStreak = true
                } else if (isLastStreak && i != act.statistics.size - 1) {
                    bestStreak = if (curStreak > bestStreak) curStreak else bestStreak
                    curStreak = 0
                    isLastStreak = false
                }
                calDat[i] = dayData
            }
            // The run still open at the end, today included, also competes for best.
            bestStreak = if (curStreak > bestStreak) curStreak else bestStreak
            // Every slot of calDat was filled in the loop, so requireNoNulls holds.
            chart.SetDate(calDat.requireNoNulls())
            // The number part is shown at twice the text size; the span length is measured on the
            // same formatted string, so it covers the digits and nothing more.
            root.findViewById<TextView>(R.id.bestStreak).text = SpannableString(StringFormatPersian.format(bestStreak.toString(), act.persian) +
                    " " + act.resources.getString(R.string.days)).apply {
                setSpan(RelativeSizeSpan(2f), 0, StringFormatPersian.format(bestStreak.toString(), act.persian).length, 0)
            }
            root.findViewById<TextView>(R.id.currentStreak).text = SpannableString(StringFormatPersian.format(curStreak.toString(), act.persian) +
                    " " + act.resources.getString(R.string.days)).apply {
                setSpan(RelativeSizeSpan(2f), 0, StringFormatPersian.format(curStreak.toString(), act.persian).length, 0)
            }
        }

    }
}
