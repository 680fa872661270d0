/*
 * Stores the word fetched through the message in the view's map and records whether any word is
 * unseen. Once arg1 equals arg2, it reloads the data on a new thread.
 */
package com.talvelio.common.widget

import android.os.Message
import com.talvelio.common.util.ZActivity

class WordLeitnerHandler(private val view: HLWebView): (Message?) -> Unit {
    override fun invoke(msg: Message?) {
        ZActivity.ProcessGetWord(view, msg)?.let { pp ->
            view.wps[pp.first] = pp.second

            // Once hasBlue is true, it stays true.
            view.hasBlue = view.hasBlue || pp.second?.wp?.IsUnseen() ?: false


            if (msg!!.arg1 == msg.arg2)
                kotlin.concurrent.thread() {
                    view.LoadData() }
        }
    }
}
