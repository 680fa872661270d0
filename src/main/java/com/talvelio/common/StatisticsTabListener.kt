/*
 * Puts the statistics tabs behind a purchase and keeps the selected tab's colours in step with the
 * pager; without the product, only tab 1 can be shown.
 */
package com.talvelio.common

import android.graphics.Color
import android.os.Handler
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.manage.PurchaseManager

class StatisticsTabListener(private val activity: StatisticsActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (!activity.hasProduct && tab.position != 1) {
            PurchaseManager.ShowPurchaseRequiredDialog(activity, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_statistics, true)
            // Posting delays re-selecting tab 1 until this callback has returned, so the selection
            // does not change from inside it.
            Handler().post { activity.tabLayout.getTabAt(1)!!.select() }
        } else {
            activity.pager.currentItem = tab.position
            // Each tab must carry a TextView custom view, or this cast throws.
            val selectedTabView = tab.customView as TextView
            selectedTabView.setTextColor(activity.GetThemeColor(R.attr.colorAccent))
            selectedTabView.setBackgroundColor(activity.GetThemeColor(R.attr.colorPrimary))
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        val selectedTabView = tab.customView as TextView
        selectedTabView.setTextColor(activity.GetThemeColor(R.attr.ColorTextPale))
        selectedTabView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
