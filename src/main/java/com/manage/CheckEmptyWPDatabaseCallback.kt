/*
 * Sends EMPTY_WP_DATABASE to the handler carrying the negation of IsEmpty, so the value is true
 * when wpDatabase has content.
 */
package com.manage

import android.os.Handler
import com.manage.DatabaseManager.MessageType

internal class CheckEmptyWPDatabaseCallback(private val handler : Handler) : (Function4<Int?, Int?, String?, Boolean?, Unit>) -> Unit {
    override fun invoke(onProgress : Function4<Int?, Int?, String?, Boolean?, Unit>) {
        DatabaseManager.SendMessage(handler,MessageType.EMPTY_WP_DATABASE,!DatabaseManager.wpDatabase.IsEmpty())
    }
}
