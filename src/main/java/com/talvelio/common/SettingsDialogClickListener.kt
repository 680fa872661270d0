/*
 * Builds and shows a statistics settings dialog with two segmented selectors: one picks the app
 * filter, the other the words/phrasals/phrases filter. Both selectors get the same styling and
 * start at the activity's current index. Picking a segment saves it in user preferences, updates
 * the activity's index, rebuilds the pager data and closes the dialog. The layout is then scaled
 * and the dialog widened to 85% of ZApplication.displayY before it is shown.
 */
package com.talvelio.common

import android.view.View
import android.view.WindowManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.database.StatisticsData
import com.manage.SettingsManager
import com.talvelio.common.util.ZApplication
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl

class SettingsDialogClickListener(private val activity: StatisticsActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = MaterialDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.statistics_dialog_settings, null)
        // Shorthand that resolves a string resource through the activity, used for the segment
        // labels.
        val gText : (Int) -> String =  { resId -> activity.resources.getString(resId) }
        var seg : SegmentedControl = view.findViewById(R.id.radioGroupApp)
        seg.columnCount = 4
        // Pixel sizes are multiplied by ZApplication.psm and truncated, so a psm of 1.5 gives a
        // radius of 30.
        seg.radius = (20 * ZApplication.psm).toInt()
        seg.strokeWidth = (2 * ZApplication.psm).toInt()
        seg.addSegments(arrayOf(gText(R.string.all), gText(R.string.zapp), gText(R.string.zoom), gText(R.string.zbook)))
        seg.textSize = (activity.resources.getDimensionPixelSize(R.dimen.text_size_s) * ZApplication.psm).toInt()
        seg.setTypeFace(activity.GetFont())
        // The segment column is treated as the enum ordinal, so the label order here must match
        // the order of StatisticsData.AppStatisticsIndex.
        seg.selectedSegment = activity.appIndex.ordinal
        seg.notifyConfigIsChanged()
        seg.addOnSegmentSelectListener { segment, previousPosition, fromUser ->
            val sp = SettingsManager.userPreferences.edit()
            sp.putInt("pref_statisticsLastAppSelect", segment.column)
            sp.apply()
            // values()[column] maps the tapped column back to the enum; the preference written
            // just above stores that same column number.
            activity.appIndex = StatisticsData.AppStatisticsIndex.values()[segment.column]
            activity.pagerAdapter.RebuildData()
            dialog.dismiss()
        }
        // seg is reassigned to the second selector; the first listener never references seg.
        seg = view.findViewById(R.id.radioGroupWP)
        seg.columnCount = 4
        seg.radius = (20 * ZApplication.psm).toInt()
        seg.strokeWidth = (2 * ZApplication.psm).toInt()
        seg.addSegments(arrayOf(gText(R.string.all), gText(R.string.words), gText(R.string.phrasals), gText(R.string.phrases)))
        seg.textSize = (activity.resources.getDimensionPixelSize(R.dimen.text_size_s) * ZApplication.psm).toInt()
        seg.setTypeFace(activity.GetFont())
        seg.selectedSegment = activity.wpIndex.ordinal
        seg.notifyConfigIsChanged()
        seg.addOnSegmentSelectListener { segment, previousPosition, fromUser ->
            activity.wpIndex = StatisticsData.WPStatisticsIndex.values()[segment.column]
            SettingsManager.userPreferences.edit().putInt("pref_statisticsWPSelect", activity.wpIndex.ordinal).apply()
            activity.pagerAdapter.RebuildData()
            dialog.dismiss()
        }
        activity.ScaleParams(view, activity.S_PADDING)
        var child = view.findViewById<View>(R.id.titleAppSelect)
        activity.ScaleParams(child, activity.S_PADDING or activity.S_TEXT_SIZE)

        child = view.findViewById<View>(R.id.radioGroupApp)
        activity.ScaleParams(child, activity.S_WIDTH_M)

        child = view.findViewById<View>(R.id.titleWPSelect)
        activity.ScaleParams(child, activity.S_PADDING or activity.S_TEXT_SIZE)

        child = view.findViewById<View>(R.id.radioGroupWP)
        activity.ScaleParams(child, activity.S_WIDTH_M)

        dialog.customView(null, view, true)
        activity.ConfigMaterialDialogComponents(dialog)
        // maxWidth and the window width below both use 85% of ZApplication.displayY, so 2000 gives
        // 1700 px.
        dialog.maxWidth(null, (ZApplication.displayY * 0.85).toInt())
        val window = dialog.getWindow()
        if (window != null) {
            // The width is set on a copy of the current window attributes, so the other attributes
            // are kept when the copy is written back.
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = (ZApplication.displayY * 0.85).toInt()
            window.attributes = layoutParams
        }
        dialog.show()
    }
}
