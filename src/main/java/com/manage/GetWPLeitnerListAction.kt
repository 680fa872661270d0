/*
 * Walks a list of WP ids, either the given ones or the whole leitner list, and sends each WP entry
 * with its leitner entry to the handler while reporting progress per item. A WP entry that is no
 * longer unknown has its leitner entry removed first, so its message carries null in place of that
 * entry. An empty list sends a single EMPTY_WP_LEITNER_PACK message.
 */
package com.manage

import android.os.Handler
import com.database.WPId
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.SendWPLeitnerMessage
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.DatabaseManager.MessageType

class GetWPLeitnerListAction(private val ids: Array<WPId>?, private val handler: Handler?) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        // A null ids means every id in the leitner list.
        val idArray: Array<WPId> = ids ?: DatabaseManager.leitnerDatabase.GetLeitnerList()
        val length: Int = idArray.size
        if (length > 0) {
            var progress = 0
            for (id in idArray) {
                ++progress
                val wpData = DatabaseManager.wpDatabase.GetWP(id)
                var leitnerData = DatabaseManager.leitnerDatabase.GetLeitner(id)
                // a word that is no longer unknown drops out of the leitner box
                if (wpData != null && !wpData.IsUnknown() && leitnerData != null) {
                    // false is passed as RemoveLeitner's store flag.
                    DatabaseManager.leitnerDatabase.RemoveLeitner(leitnerData.id, false)
                    leitnerData = null
                }
                // Gets the 1-based count, so the third of five sends 3 of 5, unlike
                // SetAllWPKnownAction, which passes pIndex - 1.
                SendWPLeitnerMessage(handler, id, WPLeitnerPack(wpData, leitnerData), progress, length)
                // Reports the count done so far, so the last call gets length.
                onProgress(progress, idArray.size, null, null)
            }
        } else
            SendMessage(handler, MessageType.EMPTY_WP_LEITNER_PACK, null, 0, 0)
    }
}
