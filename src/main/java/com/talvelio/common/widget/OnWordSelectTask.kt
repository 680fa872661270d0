/*
 * Trims the ids and the sentence, then reports the selected word to the view's listener. An empty
 * word id is ignored.
 */
package com.talvelio.common.widget

class OnWordSelectTask(private val view: HLWebView, private val id: String, private val senId: String, private val phId: String?, private val sentence: String) : Runnable {
    override fun run() {
        val wordId = id.trim { it <= ' ' }
        val wordSenId = senId.trim { it <= ' ' }
        val wordPhId = phId?.trim { it <= ' ' }

        // Non-numeric ids make toInt throw NumberFormatException.
        if (wordId.isNotEmpty()) view.onWordSelect?.invoke(wordId.toInt(), wordPhId, wordSenId.toInt(), sentence.trim { it <= ' ' })
    }
}
