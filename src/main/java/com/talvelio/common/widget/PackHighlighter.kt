/*
 * Highlights a pack's word by its status, then underlines it when it has a comment or its Leitner
 * time has run out. Packs with no word are skipped.
 */
package com.talvelio.common.widget

import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WPLeitnerPack

class PackHighlighter(private val view: HLWebView): (WPLeitnerPack) -> Unit {
    override fun invoke(wp: WPLeitnerPack) {
        wp.wp?.let { wpInstance ->
            view.Highlight(wpInstance.id, wpInstance.stat)

            val isMadeForgotten = wp.leitner != null && DatabaseManager.LeitnerRemainingTime(wp) <= 0

            view.Underline(wpInstance.id, isMadeForgotten || wpInstance.comment.isNotEmpty(), isMadeForgotten)
        }
    }
}
