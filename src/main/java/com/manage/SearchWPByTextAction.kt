/*
 * Runs a WP text search and sends the filter, paired with its result, as a WP_SEARCH message.
 */
package com.manage

import android.os.Handler
import android.util.Pair
import com.manage.DatabaseManager.Companion.SendMessage
import com.manage.DatabaseManager.Companion.lastWpSearchTerm
import com.manage.DatabaseManager.Companion.wpDatabase
import com.manage.DatabaseManager.MessageType

class SearchWPByTextAction(private val filter: String, private val handler: Handler?) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        // When filter no longer equals lastWpSearchTerm, nothing is searched or sent.
        if (filter == lastWpSearchTerm) {
            val result = wpDatabase.SearchWP(filter)
            SendMessage(handler, MessageType.WP_SEARCH, Pair(filter, result), 0, 0)
        }
    }
}
