package com.talvelio.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

class AllowChildInterceptTouchEventDrawerLayout : DrawerLayout {
    /**
     * Zero, the default, turns the check off; any positive view id makes that descendant keep
     * touches that land inside it.
     */
    var interceptTouchEventChildId = 0

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    // Lets the configured child keep touches that fall inside its hit rect
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (interceptTouchEventChildId > 0) {
            val childView = findViewById<View>(interceptTouchEventChildId)
            if (childView != null) {
                val childLocation = IntArray(2)
                childView.getLocationOnScreen(childLocation)
                val drawerLocation = IntArray(2)
                getLocationOnScreen(drawerLocation)
                val childRect = Rect(0, 0, childView.width, childView.height)
                // The touch is shifted by the drawer's screen offset minus the child's, then
                // tested against the child's own bounds in its local coordinates.
                if (childRect.contains(ev.x.toInt() - childLocation[0] + drawerLocation[0], ev.y.toInt() - childLocation[1] + drawerLocation[1]))
                    requestDisallowInterceptTouchEvent(true)
            }
        }
        // The parent implementation still runs afterwards, so drawer edge tracking keeps seeing
        // the event.
        return super.onInterceptTouchEvent(ev)
    }
}
