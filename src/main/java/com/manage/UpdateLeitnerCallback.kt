/*
 * Runs as a database task that saves the given Leitner record through the Leitner database and, if
 * a handler was given, sends it UPDATE_LEITNER with the record's id.
 */
package com.manage

import android.os.Handler
import com.database.LeitnerData

internal class UpdateLeitnerCallback(private val leitner: LeitnerData, private val handler: Handler?)
:
(
    (Int, Int, String?, Boolean?) -> Unit
) -> Unit {
    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        DatabaseManager.leitnerDatabase.UpdateLeitner(leitner)
        if (handler != null)
            DatabaseManager.SendMessage(
                handler,
                DatabaseManager.MessageType.UPDATE_LEITNER,
                leitner.id
            )
    }
}
