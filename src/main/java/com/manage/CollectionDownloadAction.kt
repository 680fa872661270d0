/*
 * Fetches one collection by id from collection.php for the given app, then parses it and queues it
 * into the database. After that it caches the raw bytes to a file and tells the optional handler
 * the result. Parse errors and connection failures are logged and reported as COLLECTION messages
 * with a null collection and an Errors ordinal.
 */
package com.manage

import android.os.Handler
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.FileOutputStream

internal class CollectionDownloadAction(
   val appNum: Int,
   val id: Int,
   val handler: Handler?
) : ((Int, Int, String?, Boolean) -> Unit) -> Unit {

	override fun invoke(onProgress: (Int, Int, String?, Boolean) -> Unit) {
		// Throws if appNum has no entry in appCodeToName, before any request starts.
		val appName = ZApplication.appCodeToName[appNum]!!
		val parameters = hashMapOf(Pair("id", id.toString()))
		val nio = NetworkIO(
			"get collection", "collection.php", "GET",
			appName, NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false, parameters,
			onProgress = { done, total, message ->
				onProgress(done, total, message, true)
			},
			onFinish = { isSuccessful, rs ->
				if (isSuccessful) {
					try {
						val collection = PartData.LoadCollection(rs, appNum)
						DatabaseManager.AddCollectionToDb(collection, true)

						// Cached only once it parses, and after the row is queued, so the checksum update
						// below (DATABASE pool) lands on the new row rather than being reset by it.
						DatabaseManager.submit("caching collection", -1, false, false, DatabaseManager.Pool.FILE) {
							val type = "c"
							// The name matches the one CollectionLoadAction reads; for example,
							// appNum 3 and id 17 give c_3_17.
							val file = File(ZApplication.appContext.filesDir, "${type}_${appNum}_$id")
							FileOutputStream(file).use {
								it.write(rs)
							}
							// The checksum is computed from the bytes in memory, not reread from
							// the written file.
							val checksum = FileManager.calculateMD5(rs)!!
							DatabaseManager.submit("update collection checksum", -1, false, true) {
								DatabaseManager.collectionDatabase.UpdateChecksum(appNum, id, checksum)
							}
						}

						if (handler != null)
							DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, collection)
					} catch (e: Exception) {
						ELog.Log("*** parsing collection failed ***")
						ELog.Log(String(rs))
						ELog.Log(EelException.GetErrorInfo(e))
						if (handler != null)
							// Any exception from parsing or queueing counts as a bad server
							// response, while an unsuccessful request counts as a connection
							// error.
							DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, null, DatabaseManager.Errors.SERVER_BAD_RESPONSE.ordinal)
					}
				} else {
					ELog.Log("*** download collection failed ***")
					ELog.Log(String(rs))
					if (handler != null)
						DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, null, DatabaseManager.Errors.SERVER_CONNECTION.ordinal)
				}
			}
		)

		nio.Start()
	}
}
