/*
 * For each PartCommon, tallies its words, phrases and phrasal verbs into a fresh three-slot stat
 * and posts PART_WP_STAT with (id, stat), position and total.
 */
package com.manage

import android.os.Handler
import android.util.Pair
import com.database.PartData
import com.database.WPId

internal class PartKnownWordStatTask(
  private val parts: Array<PartData.Part>,
  private val handler: Handler
) : ((Int, Int, String, Boolean) -> Unit) -> Unit {
  override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
    var i = 0
    for (part in parts) {
      // i counts every part, so positions skip parts that are not PartCommon, for example 1 then
      // 3.
      ++i
      val stat = intArrayOf(0, 0, 0)
      if (part is PartData.PartCommon) {
        part.apply {
          val calc = PartKnownWordCounter(stat)
          words?.forEach { calc(WPId(it, WPId.WpType.WORD), false) }
          // Phrases are counted only when unknown.
          phrases?.forEach { calc(WPId(it, WPId.WpType.PHRASE), true) }
          phrasals?.forEach { calc(WPId(it, WPId.WpType.PHRASAL_VERB), false) }
        }
        DatabaseManager.SendMessage(
          handler,
          DatabaseManager.MessageType.PART_WP_STAT,
          Pair(part.id, stat),
          i,
          parts.size
        )
      }
    }
  }
}
