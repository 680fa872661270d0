/*
 * Saves a WP record, then refreshes the statistics' WP counts from the database's white and yellow
 * counts plus the third value UpdateWP returned, keyed by the record's type. Finally it sends the
 * updated WP and its Leitner entry to the handler.
 */
package com.manage

import android.os.Handler
import com.database.WPData

internal class UpdateWPCallback(private val wp: WPData, private val handler: Handler?)
:
(
    (Int, Int, String?, Boolean?) -> Unit
) -> Unit {
    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        val ds: Array<Double> = DatabaseManager.wpDatabase.UpdateWP(wp)
        val s = DatabaseManager.GetOrCreateStatistics()
        if (s != null) {
            val wpDB = DatabaseManager.wpDatabase
            val newWPCount = arrayOf(
                wpDB.whiteCount,
                wpDB.yellowCount,
                hashMapOf(Pair(wp.id.type, ds[2]))
            )
            s.updateWPCount(newWPCount)
            DatabaseManager.statisticsDatabase.UpdateStatistics(s)
        }
        // Both are read back after the update, so the message carries what is now stored.
        val newWP = DatabaseManager.wpDatabase.GetWP(wp.id)
        val leitner = DatabaseManager.leitnerDatabase.GetLeitner(wp.id)
        if (handler != null)
            DatabaseManager.SendWPLeitnerMessage(
                handler,
                wp.id,
                DatabaseManager.Companion.WPLeitnerPack(newWP, leitner)
            )
    }
}
