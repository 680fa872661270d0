/*
 * Converts whole dp or sp values to pixels using the context's display metrics through
 * TypedValue.applyDimension, rounding to the nearest int.
 */
package com.talvelio.common.util

import android.content.Context
import android.util.TypedValue

object TypeConverter {
    fun dp2px(context: Context, dp: Int): Int =
            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics))

    fun sp2px(context: Context, sp: Int): Int =
            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics))
}
