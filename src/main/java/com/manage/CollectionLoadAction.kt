/*
 * Loads a collection from its cached file if one exists and sends it to handler as a COLLECTION
 * message. A missing or unparsable file falls back to downloading and caching it through
 * DatabaseManager.
 */
package com.manage

import android.os.Handler
import com.crashlytics.android.Crashlytics
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.FileInputStream

class CollectionLoadAction(
   val appNum: Int,
   val id: Int,
   val handler: Handler,
   val handlerNOP: Handler
) : ((Int, Int, String, Boolean) -> Unit) -> Unit {

	override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
		val type = "c"
		val file = File(ZApplication.appContext.filesDir, "${type}_${appNum}_$id")

		// found stays false both when no file exists and when parsing throws, so either case leads
		// to the download.
		var found = false
		if (file.exists()) {
			try {
				val collection = FileInputStream(file).use {
					val rs = it.readBytes()
					PartData.LoadCollection(rs, appNum)
				}
				DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION, collection)
				found = true
			} catch (e: Exception) {
				ELog.Log("*** parsing collection file error ***")
				ELog.Log(EelException.GetErrorInfo(e))
				Crashlytics.logException(e)
				// A corrupt cache file is removed, so the download that follows can write a fresh
				// one.
				file.delete()
			}
		}
		if (!found)
			// The download is posted through handlerNOP instead of running inline; results still go to
			// handler.
			handlerNOP.post {
				DatabaseManager.DownloadAndCacheCollection(appNum, id, handler)
			}
	}
}
