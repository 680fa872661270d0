/*
 * After the first layout pass, widens every child after the first relative to the first child's
 * measured width, then detaches so the resizing runs only once.
 */
package com.talvelio.common

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.math.pow

class BarChartGlobalLayoutListener(private val leitnerLay: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val fChild = leitnerLay.getChildAt(0)
        val w = fChild.measuredWidth
        // Each later box gets the first box's width scaled by 1.2^index
        for (i in 1 until leitnerLay.childCount) {
            val view = leitnerLay.getChildAt(i)
            val param = view.layoutParams
            // For example, a first width of 100 gives child 2 a width of 144; toInt truncates any
            // fraction.
            param.width = (w.toDouble() * 1.2.pow(i.toDouble())).toInt()
        }
        leitnerLay.requestLayout()
        leitnerLay.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
