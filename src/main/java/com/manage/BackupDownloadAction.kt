/*
 * Downloads a backup archive to backup.zip in the app files directory, passing progress both to
 * the caller's callback and as RESTORE_PROGRESS messages on the handler. On success it queues a
 * restore job, and on failure it sends a RESTORE message.
 */
package com.manage

import android.os.Handler
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File

class BackupDownloadAction(private val handler: Handler) : ((Int, Int, String?, Boolean) -> Unit) -> Unit {

	override fun invoke(onProgress: (Int, Int, String?, Boolean) -> Unit) {
		val nio = NetworkIO("backup download", "backup.php", "GET",
			null, NetworkIO.RETURN_FILE,
			File(ZApplication.appContext.filesDir, "backup.zip").absolutePath,
			onProgress = { done, total, message ->
				onProgress(done, total, message, true)
				DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.RESTORE_PROGRESS, "downloading", done, total)
			}, onFinish = { isSuccessful, rs ->
				if (isSuccessful) {
					DatabaseManager.submit("unpacking backup", R.string.restore, true, true) {
						DatabaseManager.RestoreBackup(String(rs), handler)
					}
				} else {
					// Failure sends RESTORE with a null payload and no error code.
					DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.RESTORE, null)
				}
			}
		)
		nio.Start()
	}
}
