// Stand-in for xpece support-preference's PreferenceDividerDecoration (not served): draws the
// theme's list divider under each preference row, inset by a padding, optionally not next to
// category headers.
package net.xpece.android.support.preference

import android.content.Context
import android.graphics.Canvas
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.RecyclerView

class PreferenceDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let { val d = it.getDrawable(0); it.recycle(); d }
    private var padding = 0
    private var betweenCategories = true

    fun paddingDp(context: Context, dp: Float): PreferenceDividerDecoration {
        padding = (dp * context.resources.displayMetrics.density).toInt()
        return this
    }

    fun drawBetweenCategories(draw: Boolean): PreferenceDividerDecoration {
        betweenCategories = draw
        return this
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        val adapter = parent.adapter as? PreferenceGroupAdapter ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos < 0 || pos + 1 >= adapter.itemCount)
                continue
            if (!betweenCategories && (adapter.getItem(pos) is PreferenceCategory || adapter.getItem(pos + 1) is PreferenceCategory))
                continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            d.setBounds(parent.paddingLeft + padding, top, parent.width - parent.paddingRight - padding, top + maxOf(d.intrinsicHeight, 1))
            d.draw(c)
        }
    }
}
