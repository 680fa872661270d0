/*
 * Tests of the statistics screen seed listening time with Listen, which freezes the Joda clock on
 * a chosen day and records a session there. They then open the activity and read the listening
 * chart's points in order through Listening. Selector opens the selector dialog from the logo, and
 * Touch taps one of its segments, after which the tests check the chosen index, the stored
 * preference and the redrawn chart. Other tests call the axis formatters and the calendar chart
 * directly. Tests that need a plan sign in a fresh user and, in finally, sign in another user
 * without a plan so that later tests do not inherit it.
 */
package com.talvelio.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.database.StatisticsData.AppStatisticsIndex
import com.database.StatisticsData.WPStatisticsIndex
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZApplication
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl

// Job 26: the statistics screen
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    /**
     * Runs even when a test fails, so a clock left fixed cannot move later tests' days.
     */
    @After
    fun tearDown() = DateTimeUtils.setCurrentMillisSystem()

    // what AudioPlayerService reports after a listening session on a day some days back
    private fun Listen(daysAgo: Int, seconds: Float) {
        // Noon on the chosen day in that zone, away from the day's edges, so the session is
        // counted on that day.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay().minusDays(daysAgo).plusHours(12).millis)
        DatabaseManager.UpdateStatistics(2, intArrayOf(100), seconds, 0.5f, 1000L, null)
        // Waits on an empty job submitted after the update before the clock is released, so the
        // record is made while the day is still fixed.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Page 4 holds the listening chart. One value is returned per point, oldest first, and the !!
     * throws if that page has not been built.
     */
    private fun Listening(act: StatisticsActivity) =
        act.pagerAdapter.charts[4]!!.root.findViewById<LineChart>(R.id.chart)!!.data.getDataSetByIndex(0).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } }

    // a finger put down and lifted on a segment
    private fun Touch(seg: SegmentedControl, column: Int) {
        // Assumes four equal segments and aims at the centre of one. For a width of 400, column 1
        // gives x = 400 * 1.5 / 4 = 150.
        val x = seg.width * (column + 0.5f) / 4
        val t = SystemClock.uptimeMillis()
        seg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seg.height / 2f, 0))
        seg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seg.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Selector(act: StatisticsActivity, id: Int): SegmentedControl {
        act.findViewById<View>(R.id.appLogo)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The width check matters because Touch computes x from it, and a zero width would put
        // every tap at the left edge.
        return TestKit.Dialog()!!.findViewById<SegmentedControl>(id)!!.also { assertTrue(it.width > 0) }
    }

    @Test
    fun listeningTimeShowsInTheChartsAndCalendarAndTheSelectorSwitches() {
        TestKit.StartServer()
        // The databases and the word list cache are set up before Listen writes, since the seeded
        // sessions go into them.
        DatabaseManager.OpenDatabases(true)
        DatabaseManager.CacheWPsIfDidnt()
        Listen(2, 1500f) // 25 minutes two days ago, 30 yesterday: over the 20-minute goal
        Listen(1, 1800f)

        val act = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        // The pages load asynchronously, and the pager becomes visible only once they are ready.
        TestKit.Await { act.findViewById<View>(R.id.default_pager)!!.visibility == View.VISIBLE }
        // the first tab, selected as it is added, is a detailed page
        assertTrue(TestKit.DialogTexts().contains(act.getString(R.string.purchase_required_statistics)))
        TestKit.Dialog()!!.dismiss()
        assertEquals(1, act.pager.currentItem) // without a plan: the last five days, on the known-words page
        // Five points run from four days ago to today. Two days ago is at index 2 with 1500
        // seconds, yesterday at index 3 with 1800, and today is 0.
        assertEquals(listOf(0f, 0f, 1500f, 1800f, 0f), Listening(act))
        val calendar = act.pagerAdapter.charts[0]!!.root
        // today's missed goal does not end the streak
        assertEquals("۲ days", calendar.findViewById<TextView>(R.id.currentStreak)!!.text.toString())
        // The best streak matches the current one because the two seeded days are the only days
        // with listening.
        assertEquals("۲ days", calendar.findViewById<TextView>(R.id.bestStreak)!!.text.toString())
        // Measured, laid out and drawn only to show that drawing with real data throws nothing. No
        // pixels are checked.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        calendar.layout(0, 0, 720, calendar.measuredHeight)
        calendar.draw(Canvas(Bitmap.createBitmap(720, calendar.measuredHeight, Bitmap.Config.ARGB_8888)))

        // the selector: another app has no listening time; then words only
        Touch(Selector(act, R.id.radioGroupApp), 1)
        // Picking a segment closes the dialog, stores the choice and redraws the chart with the
        // other app's data, which has no listening.
        assertEquals(null, TestKit.Dialog())
        assertEquals(AppStatisticsIndex.ZAPP, act.appIndex)
        assertEquals(1, SettingsManager.userPreferences.getInt("pref_statisticsLastAppSelect", 0))
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f), Listening(act))
        Touch(Selector(act, R.id.radioGroupWP), 1)
        assertEquals(WPStatisticsIndex.WORD, act.wpIndex)
        assertEquals(1, SettingsManager.userPreferences.getInt("pref_statisticsWPSelect", 0))

        // a detailed page needs the features plan
        act.tabLayout.getTabAt(4)!!.select()
        // Selecting a detailed tab without the plan shows the purchase dialog, and after idling
        // the selection returns to tab 1 and page 1.
        assertTrue(TestKit.DialogTexts().contains(act.getString(R.string.purchase_required_statistics)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, act.tabLayout.selectedTabPosition)
        assertEquals(1, act.pager.currentItem)
    }

    @Test
    fun axisLabelsShowTheTwoLargestTimeUnitsAndShortenLargeNumbers() {
        val page = StatisticsActivity.BasePage()
        val time = page.AxisTimeFormatter(false)
        val axis = YAxis()
        // 3725 seconds is 1h 2m 5s, and only the two largest units are kept.
        assertEquals("1h 2m", time.getAxisLabel(3725f, axis))
        assertEquals("1m 5s", time.getAxisLabel(65f, axis))
        // 7230 seconds is 2h 0m 30s. The zero-minute unit is dropped, and the seconds are not
        // among the two largest units.
        assertEquals("2h", time.getAxisLabel(7230f, axis))
        // With true, the same value is written with other digits.
        assertEquals("۱h ۲m", page.AxisTimeFormatter(true).getAxisLabel(3725f, axis))
        val number = page.AxisNumberFormatter(false)
        assertEquals("1.5K", number.getAxisLabel(1500f, axis))
        // 1000 stays unshortened while 1500 becomes 1.5K, and fractions keep two decimals.
        assertEquals("1000", number.getAxisLabel(1000f, axis))
        assertEquals("2.35", number.getAxisLabel(2.345f, axis))
        assertEquals("2.5M", number.getAxisLabel(2500000f, axis))
    }

    @Test
    fun anotherAppRedrawsAChartOfAveragedDays() {
        TestKit.StartServer()
        // A unique address per run gives an account with no purchases from earlier runs before the
        // plan is granted.
        TestKit.SignIn("s${System.nanoTime()}@example.com", PurchaseManager.PRODUCT_FEATURES)
        try {
            DatabaseManager.OpenDatabases(true)
            DatabaseManager.CacheWPsIfDidnt()
            Listen(59, 1500f) // sixty days
            Listen(1, 1800f)
            val act = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
            TestKit.Await { act.findViewById<View>(R.id.default_pager)!!.visibility == View.VISIBLE }
            val chart = act.pagerAdapter.charts[4]!!.root.findViewById<LineChart>(R.id.chart)!!
            // zoom alone does not call the gesture listener, so onChartScale is invoked by hand
            // with the same factors to let the screen regroup the days.
            chart.zoom(0.5f, 1f, 0f, 0f) // pinched out to all sixty days, four to a point
            chart.onChartGestureListener.onChartScale(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0), 0.5f, 1f)
            // Some averaged point is above zero, so the seeded time survived the regrouping.
            assertTrue(Listening(act).any { it > 0f })
            Touch(Selector(act, R.id.radioGroupApp), 1)
            assertTrue(Listening(act).all { it == 0f })
        } finally { // the plan goes with its user
            // A fresh user without a plan signs in and the inventory is read again, and the wait
            // holds until the features plan is no longer reported.
            TestKit.SignIn("s${System.nanoTime()}@example.com")
            PurchaseManager.CheckInventory()
            TestKit.Await { !PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false) }
        }
    }

    // the calendar measured before its data arrives, then given no days at all: an empty chart
    @Test
    fun calendarMeasuredBeforeItsDataAndGivenNoDaysShowsEmpty() {
        // The chart is measured once with no data, then given an empty array and measured, laid
        // out and drawn. The test passes if none of these calls throws.
        val chart = com.talvelio.common.widget.CalendarChart(org.robolectric.RuntimeEnvironment.getApplication())
        val width = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY)
        chart.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        chart.SetDate(arrayOf())
        chart.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        chart.layout(0, 0, 720, chart.measuredHeight)
        chart.draw(Canvas(Bitmap.createBitmap(720, chart.measuredHeight, Bitmap.Config.ARGB_8888)))
    }
}
