/*
 * Marks each given WP entry that is still unseen as known, saves it and sends it to the handler,
 * summing per WP type the stats[2] value that UpdateWP returns. Afterwards it hands the database's
 * white and yellow counts, together with these sums, to the statistics record and saves that
 * record, if one can be got or created.
 */
package com.manage

import android.os.Handler
import com.database.WPData
import com.database.WPId
import com.manage.DatabaseManager.Companion.GetOrCreateStatistics
import com.manage.DatabaseManager.Companion.SendWPLeitnerMessage
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.DatabaseManager.Companion.statisticsDatabase
import com.manage.DatabaseManager.Companion.wpDatabase

class SetAllWPKnownAction(private val ids: Array<WPId>, private val handler: Handler?) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        var pIndex = 0
        val incrementWC = WPId.EmptyWpTypeMap(0.0)
        val iLen: Int = ids.size
        for (id in ids) {
            ++pIndex
            val wpData = wpDatabase.GetWP(id)
            // Missing entries and entries already seen send no message, but they still advance
            // pIndex.
            if (wpData != null && wpData.IsUnseen()) {
                wpData.stat = WPData.STAT_KNOWN
                val stats = wpDatabase.UpdateWP(wpData)
                incrementWC[wpData.id.type] = (incrementWC[wpData.id.type] ?: 0.0) + stats[2]
                // The index is 0-based here, so the first id sends 0 of iLen.
                SendWPLeitnerMessage(handler, id, WPLeitnerPack(wpData, null), pIndex - 1, iLen)
            }
        }
        // Runs even when no entry changed, in which case every increment is 0.0.
        GetOrCreateStatistics()?.apply {
            updateWPCount(arrayOf(wpDatabase.whiteCount, wpDatabase.yellowCount, incrementWC))
            statisticsDatabase.UpdateStatistics(this)
        }
    }
}
