/*
 * Reads stored collections for appNum, which may be null, and posts them to the handler as
 * COLLECTION_RECENT_LIST.
 */
package com.manage

import android.os.Handler

internal class CollectionRecentListTask(private val appNum: Int?, private val handler: Handler) :
  ((Int, Int, String, Boolean) -> Unit) -> Unit {
  override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
    val parts = DatabaseManager.collectionDatabase.GetCollections(appNum)
    DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.COLLECTION_RECENT_LIST, parts)
  }
}
