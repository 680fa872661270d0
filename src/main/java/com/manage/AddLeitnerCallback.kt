/*
 * Adds a Leitner entry for the given id, stamped with the start of today, then sends ADD_LEITNER
 * with the id to the handler.
 */
package com.manage

import android.os.Handler
import com.database.WPId
import com.manage.DatabaseManager.MessageType
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

internal class AddLeitnerCallback(private val id : WPId,private val addr : String,private val sentence : String,private val handler : Handler) : (Function4<Int?, Int?, String?, Boolean?, Unit>) -> Unit {
    override fun invoke(onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) {
        // Midnight in the Asia/Tehran zone, so every entry added on the same local day gets the
        // same timestamp.
        val today = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
        DatabaseManager.leitnerDatabase.AddLeitner(id,today.millis,addr,sentence)
        DatabaseManager.SendMessage(handler, MessageType.ADD_LEITNER,id)
    }
}
