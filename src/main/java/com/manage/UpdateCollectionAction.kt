/*
 * Reads the stored checksums grouped by app number and posts one checksum check per group to the
 * handler, flagging only the last group as final. When nothing is found it clears
 * updateCollectionRunning at once.
 */
package com.manage

import android.os.Handler
import com.manage.DatabaseManager.Companion.collectionDatabase
import com.manage.DatabaseManager.Companion.updateCollectionRunning

class UpdateCollectionAction(private val appNum: Int?, private val ids: IntArray?, private val handler: Handler, internal val checkCollectionChecksums: (Map<Int, String>, Int, Boolean) -> Any?) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(unused: (Int, Int, String?, Boolean?) -> Unit) {
        val checksums = collectionDatabase.GetChecksums(appNum, ids)
        if (!checksums.isEmpty()) {
            val keys = checksums.keys
            // Three app numbers post the flags false, false, true, so only the check for the last
            // key is marked final.
            keys.forEachIndexed { index, collectionAppNum ->
                handler.post { checkCollectionChecksums(checksums.getValue(collectionAppNum), collectionAppNum, index == keys.size - 1) }
            }
        } else
            updateCollectionRunning = false
    }
}
