/*
 * Removes one leitner entry, passing store through to RemoveLeitner, then sends a REMOVE_LEITNER
 * message with the id only when a handler is given; progress is never reported.
 */
package com.manage

import android.os.Handler
import com.database.WPId
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.leitnerDatabase
import com.manage.DatabaseManager.MessageType

class RemoveLeitnerAction(private val id: WPId, private val store: Boolean, private val handler: Handler?) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        leitnerDatabase.RemoveLeitner(id, store)
        handler?.apply { SendMessage(this, MessageType.REMOVE_LEITNER, id) }
    }
}
