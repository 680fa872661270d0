/*
 * Looks up an entry by text and, if found, pairs it with the Leitner record fetched by its id. The
 * pair is posted as WP_LEITNER_PACK_BY_TEXT.
 */
package com.manage

import android.os.Handler
import android.util.Pair

internal class WpLeitnerByTextTask(
  private val text: String,
  private val handler: Handler
) : ((Int, Int, String, Boolean) -> Unit) -> Unit {
  override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
    val w = DatabaseManager.wpDatabase.GetWP(text)
    if (w != null) {
      val leitner = DatabaseManager.leitnerDatabase.GetLeitner(w.id)
      DatabaseManager.SendMessage(
        handler,
        DatabaseManager.MessageType.WP_LEITNER_PACK_BY_TEXT,
        Pair(text, DatabaseManager.Companion.WPLeitnerPack(w, leitner)),
        0,
        0
      )
    } else {
      // An unknown text still gets a reply, carrying null, so the receiver can match it by text.
      DatabaseManager.SendMessage(
        handler,
        DatabaseManager.MessageType.WP_LEITNER_PACK_BY_TEXT,
        Pair(text, null),
        0,
        0
      )
    }
  }
}
