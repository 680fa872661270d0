/*
 * Passes the white and yellow counts per WP type straight to the statistics database's
 * ReduceAllStatisticsWC; progress is never reported.
 */
package com.manage

import com.database.WPId
import com.manage.DatabaseManager.Companion.statisticsDatabase

class ReduceAllStatisticsWCAction(private val whiteCount: Map<WPId.WpType, Double>, private val yellowCount: Map<WPId.WpType, Double>) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(unused: (Int, Int, String?, Boolean?) -> Unit) {
        statisticsDatabase.ReduceAllStatisticsWC(whiteCount, yellowCount)
    }
}
