/*
 * Content view for CustomDrawableSnackbar that fades its text and action button in and out when
 * the bottom bar calls its callback methods. onFinishInflate must bind both views before any
 * animation runs, since the lateinit fields throw if they are read earlier.
 */
package com.talvelio.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.talvelio.common.R

class CustomDrawableSnackbarContentLayout(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs), BaseTransientBottomBar.ContentViewCallback {

    lateinit var message: TextView
    lateinit var action: ImageButton

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The !! makes inflation fail immediately if the layout lacks either id.
        message = findViewById<TextView>(R.id.snackbar_text)!!
        action = findViewById<ImageButton>(R.id.snackbar_action)!!
    }

    override fun animateContentIn(delay: Int, duration: Int) {
        message.alpha = 0f
        message.animate().alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()

        // A hidden action (no setAction call) is left alone so its alpha is not touched.
        if (action.visibility == VISIBLE) {
            action.alpha = 0f
            action.animate().alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        // Alpha is reset to the start value first, so the fade begins at full opacity even if an
        // earlier animation stopped partway.
        message.alpha = 1f
        message.animate().alpha(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()

        if (action.visibility == VISIBLE) {
            action.alpha = 1f
            action.animate().alpha(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }
}
