/*
 * Looks up an entry by text and posts (text, result) as WP; the result may be null.
 */
package com.manage

import android.os.Handler
import android.util.Pair

internal class WpByTextTask(private val text: String, private val handler: Handler) :
  ((Int, Int, String, Boolean) -> Unit) -> Unit {
  override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
    val w = DatabaseManager.wpDatabase.GetWP(text)
    DatabaseManager.SendMessage(handler, DatabaseManager.MessageType.WP, Pair(text, w), 0, 0)
  }
}
