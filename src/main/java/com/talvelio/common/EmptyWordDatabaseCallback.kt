/*
 * Handles the database manager's reply about whether the word database has content. If it has
 * words, the player's manager is initialized at once. Otherwise the callback asks for a database
 * update and schedules EmptyWordDatabaseRetryRunnable to initialize two seconds later. Other
 * message types are only logged.
 */
package com.talvelio.common

import android.os.Message
import com.exception.ELog
import com.manage.DatabaseManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler

internal class EmptyWordDatabaseCallback(
    val activity: PlayerActivity
) : (Message?) -> Unit {
    override fun invoke(msg: Message?) {
        msg?.let {
            when (msg.what) {
                DatabaseManager.MessageType.EMPTY_WP_DATABASE.ordinal -> {

                    // A closing activity gets neither initialization nor an update request.
                    if (activity.isFinishing)
                        return

                    // For this message type obj must be a Boolean, otherwise the cast throws
                    // ClassCastException.
                    activity.wordDatabaseIsNotEmpty = msg.obj as Boolean

                    if (activity.wordDatabaseIsNotEmpty)
                        activity.InitializeManager()
                    else {
                        ELog.Log("word database is empty - request to load before visualization")
                        DatabaseManager.UpdateWordDatabase(WeakReferenceHandler(ZActivity.BackgroundHandler))
                        // initialize once the requested database update had time to run
                        activity.handler.postDelayed(EmptyWordDatabaseRetryRunnable(this), 2000)
                    }
                }

                else -> {
                    ELog.Log("PlayerActivity EmptyWordDatabaseHandler database manager return another message type: ${msg.what}")
                }
            }
        }
    }
}
