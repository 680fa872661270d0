/*
 * Uploads the file from DatabaseManager.GetBackup to backup.php as a POST with a manual flag of 1
 * or 0. Upload progress goes to onProgress and, if a handler exists, to the handler as
 * BACKUP_PROGRESS messages. On success the reply goes to DatabaseManager.UploadBackup; on failure
 * the handler gets a BACKUP message with the SERVER_CONNECTION error ordinal. In both cases
 * uploadingBackupFuture is reset to null when the upload ends.
 */
package com.manage

import android.os.Handler
import com.exception.ELog
import com.talvelio.common.util.NetworkIO

internal class UploadBackupCallback(
    private val manualBackup: Boolean,
    private val handler: Handler?
)
:
(
    (Int, Int, String?, Boolean?) -> Unit
) -> Unit {
    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        val file = DatabaseManager.GetBackup()
        val networkIO = NetworkIO("backup upload", "backup.php", "POST", null,
            NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false,
            hashMapOf(Pair("manual", if (manualBackup) "1" else "0")),
            file, null, null, null, null, null, onProgress = {
                    done, total, message ->
                onProgress(done, total, message, true)
                if (handler != null)
                    DatabaseManager.SendMessage(handler,
                        DatabaseManager.MessageType.BACKUP_PROGRESS,
                        null,
                        done,
                        total
                    )
            }, onFinish = { success, rs ->
                ELog.Log("uploading backup finish $success")
                if (success)
                    DatabaseManager.UploadBackup(rs, handler)
                else
                    if (handler != null)
                        DatabaseManager.SendMessage(
                            handler,
                            DatabaseManager.MessageType.BACKUP,
                            null,
                            DatabaseManager.Errors.SERVER_CONNECTION.ordinal
                        )
                DatabaseManager.uploadingBackupFuture = null
            }, false, null)
        // Start begins the request; its results arrive only through the progress and finish
        // callbacks above.
        networkIO.Start()
    }
}
