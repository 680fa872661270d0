/*
 * Parses a JSON array of integers into the web view's sentence positions as floats, then starts
 * auto-scroll and calls the scroll-size listener. Malformed JSON is only logged.
 */
package com.talvelio.common.widget

import com.exception.ELog
import com.exception.EelException
import org.json.JSONArray
import org.json.JSONException

class GetSentencePosTask (private val view: HLWebView, private val jsPos: String) : Runnable {
    override fun run() {
        try {
            val json = JSONArray(jsPos)
            // A new list replaces any earlier positions. If a later getInt fails, the partly
            // filled list stays on the view.
            view.pos = ArrayList(json.length())
            for (i in 0 until json.length())
                view.pos!!.add(json.getInt(i).toFloat())

            ELog.Log("gettingg sentence pos length ${view.pos!!.size} last value ${if (view.pos!!.size > 0) view.pos!![view.pos!!.size-1] else "NA"}")

            view.InitializeAutoScroll()
            view.onScrollSizeChange?.invoke()
        } catch (e: JSONException) {
            ELog.Log("***extraction sentence position failed***")
            ELog.Log(EelException.GetErrorInfo(e))
        }
    }
}
