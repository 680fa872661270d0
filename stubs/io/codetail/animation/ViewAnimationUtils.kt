// Stand-in for CircularReveal's ViewAnimationUtils (io.codetail, not served): hands the reveal on
// to Android's own android.view.ViewAnimationUtils.
package io.codetail.animation

import android.animation.Animator
import android.view.View

object ViewAnimationUtils {
    @JvmStatic
    fun createCircularReveal(view: View, centerX: Int, centerY: Int, startRadius: Float, endRadius: Float): Animator =
        android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius)
}
