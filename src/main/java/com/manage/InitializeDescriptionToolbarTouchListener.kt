package com.manage

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class InitializeDescriptionToolbarTouchListener : View.OnTouchListener {
    // The page scrolls itself, so the pager and the sliding panel around it must not take the gesture.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Parents may intercept again only once the gesture ends with an up or a cancel.
        v.parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL)
        return false
    }
}
