/*
 * Shows the collection preview list in two steps: first from the cached collectionListFile if it
 * exists, then from a network fetch that also rewrites that cache. Each parsed result goes to the
 * handler as MAIN_PAGE_PREVIEW_LIST with appNum. The cache read and the download callback both
 * lock on collectionListFile, so a read never overlaps a rewrite. Errors reach the handler only
 * while no cache file exists.
 */
package com.manage

import android.os.Handler
import android.util.Pair
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import kotlin.text.Charsets

internal class CollectionPreviewListTask(
  private val handler: Handler,
  private val parsePreviewFile: (rs: String) -> Pair<Map<Int, PartData.PartCommon>, List<PartData.CollectionLayout>>,
  private val appNum: Int,
  private val query: String = ""
) : () -> Unit {
  override fun invoke() {
    synchronized(DatabaseManager.collectionListFile) {
      if (DatabaseManager.collectionListFile.exists()) {
        try {
          val rs = DatabaseManager.collectionListFile.bufferedReader().use { it.readText() }
          DatabaseManager.SendMessage(
            handler, DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST, parsePreviewFile(rs), appNum
          )
        } catch (e: Exception) {
          ELog.Log("*** using cached collection list error ***")
          ELog.Log(EelException.GetErrorInfo(e))
          // Deleting the unreadable cache means a later download failure sends an error instead of
          // staying silent.
          DatabaseManager.collectionListFile.delete()
        }
      }
    }

    // Throws if appNum has no entry in appCodeToName.
    val appName = ZApplication.appCodeToName[appNum]!!
    NetworkIO("get collection list",
      "collection.php",
      "GET",
      appName,
      NetworkIO.RETURN_BYTE_ARRAY,
      null,
      1,
      5000,
      false,
      if (query.isEmpty()) null else hashMapOf("query" to query),
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      onFinish = {
        downloaded, rs ->
        synchronized(DatabaseManager.collectionListFile) {
          var succeed = false
          if (downloaded) {
            try {
              DatabaseManager.SendMessage(
                handler,
                DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST,
                parsePreviewFile(String(rs, Charsets.UTF_8)),
                appNum
              )
              // The cache is rewritten only after parsing and sending succeeded, so a malformed
              // response never replaces a usable file.
              DatabaseManager.collectionListFile.bufferedWriter().use { it.write(String(rs, Charsets.UTF_8)) }
              succeed = true
            } catch (e: Exception) {
              ELog.Log("*** error on parsing collection preview ***")
              ELog.Log(String(rs, Charsets.UTF_8))
              ELog.Log(EelException.GetErrorInfo(e))
              // Here the error code goes in the argument that otherwise carries appNum.
              if (! DatabaseManager.collectionListFile.exists()) {
                DatabaseManager.SendMessage(
                  handler,
                  DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST,
                  null,
                  DatabaseManager.Errors.SERVER_BAD_RESPONSE.ordinal
                )
              }
            }
          }

          // A parse failure also reaches this branch, so with no cache file both
          // SERVER_BAD_RESPONSE and SERVER_CONNECTION are sent.
          if (  ! succeed) {
            ELog.Log("*** download collection list failed ***")
            ELog.Log(String(rs, Charsets.UTF_8))
            if (! DatabaseManager.collectionListFile.exists()) {
              DatabaseManager.SendMessage(
                handler,
                DatabaseManager.MessageType.MAIN_PAGE_PREVIEW_LIST,
                null,
                DatabaseManager.Errors.SERVER_CONNECTION.ordinal
              )
            }
          }
        }
      }).Start()
  }
}
