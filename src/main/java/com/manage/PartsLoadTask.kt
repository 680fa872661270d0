/*
 * Asks partDatabase for the given ids and forwards each callback's id, data, success flag and view
 * id to the handler through SendPartMessage.
 */
package com.manage

import android.os.Handler

internal class PartsLoadTask(private val appNum: Int, private val ids: IntArray, private val handler: Handler) :
  ((Int, Int, String, Boolean) -> Unit) -> Unit {
  override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
    DatabaseManager.partDatabase.GetParts(appNum, ids) {
      retrieveId, retrieveData, succeed, viewId ->
      DatabaseManager.SendPartMessage(handler, retrieveId, retrieveData, succeed, viewId)
    }
  }
}
