/*
 * Moves a view inside a CoordinatorLayout as an AppBarLayout collapses. Each change of the bar
 * recomputes a collapse ratio from the bar's bottom edge, then rewrites the child's top and right
 * margins. Both heights are cached on the first call and reused after that.
 */
package com.talvelio.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.talvelio.common.R

class LinearLayoutBehavior(val context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attrs) {
    private var expandExtraHeight:Float=0f
    private var toolbarHeight:Float=0f
    private lateinit var layoutParam:CoordinatorLayout.LayoutParams
    private var ratio:Float=0f

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean = dependency is AppBarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        InitVars(child,dependency)

        // Zero while the bar's bottom equals its height, and one once the bar has moved up by
        // expandExtraHeight; e.g. height 300, expandExtraHeight 200 and bottom 200 give 0.5.
        ratio = (dependency.height - dependency.bottom).toFloat() / expandExtraHeight

        layoutParam =child.layoutParams as CoordinatorLayout.LayoutParams

        layoutParam.topMargin=(dependency.bottom -child.height-(15 + 11 * ratio) * ZApplication.psy).toInt()

        // Grows from 0 to half of the free width as the ratio goes from 0 to 1.
        layoutParam.rightMargin=((dependency.width-child.width)*ratio/2).toInt()

        child.layoutParams=layoutParam

        return true

    }

    private fun InitVars(child: View, dependency:View){
        if (toolbarHeight==0f)toolbarHeight = context.resources.getDimension(R.dimen.toolbar_height)

        // Computed only while still zero; if it stays zero, the ratio above divides by zero.
        if (expandExtraHeight==0f) expandExtraHeight = dependency.height - (toolbarHeight * ZApplication.psy)

    }

}
