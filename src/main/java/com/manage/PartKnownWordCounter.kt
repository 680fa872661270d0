/*
 * Adds one entry to stat: index 0 counts entries taken, 1 those known, 2 those unknown.
 */
package com.manage

import com.database.WPId

internal class PartKnownWordCounter(private val stat: IntArray): (WPId, Boolean) -> Unit? {
  /**返回null表示不存在该ID的词条*/
  override fun invoke(id: WPId, processOnlyUnknowns: Boolean): Unit? {
    val w = DatabaseManager.wpDatabase.GetWP(id)
    if (w != null) {
      // With processOnlyUnknowns, only unknown entries are counted, so index 1 gets nothing from
      // them.
      if (! processOnlyUnknowns || w.IsUnknown()) {
        ++stat[0]
        if (w.IsKnown()) {
          ++stat[1]
        }
        if (w.IsUnknown()) {
          ++stat[2]
        }
      }
    } else {
      return null
    }
    return Unit
  }
}
