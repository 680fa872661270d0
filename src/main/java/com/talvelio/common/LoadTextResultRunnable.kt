/*
 * Applies LoadTextTask's result on the UI thread and stores the loaded milestones. Unless the
 * lesson is flagged empty, it falls back to the current content item's milestones when none were
 * loaded. It then marks milestones initialized and passes the flags and strings to
 * OnTextLoadingFinish.
 */
package com.talvelio.common

import com.database.PartData
import com.talvelio.common.widget.HLWebView
import java.util.EnumSet

internal class LoadTextResultRunnable(
    private val loader: LoadTextTask,
    private val result: Triple<EnumSet<HLWebView.LoadStat>, Array<String>, FloatArray>
) : Runnable {
    override fun run() {

        loader.activity.milestone = result.third

        if (!result.first.contains(HLWebView.LoadStat.EMPTY_LESSON)) {
            if (loader.activity.milestone.isEmpty())
                loader.activity.milestone =
                    (loader.activity.part!!.children!![loader.activity.currentContentInd] as PartData.PartContent).milestone
            // Still empty after the fallback, so auto-scroll is told to update.
            if (loader.activity.milestone.isEmpty())
                loader.activity.OnAutoScrollNeedUpdate()
        }

        loader.activity.milestonesInit = PlayerActivity.LoadStat.INITIALIZED

        loader.activity.OnTextLoadingFinish(result.first, result.second)
    }

}
