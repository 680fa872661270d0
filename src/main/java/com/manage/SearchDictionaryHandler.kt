/*
 * Shows the result of a dictionary lookup in the activity's dictionary WebView. The message
 * carries a search hash, the word and the found HTML. The result is drawn only if the activity is
 * alive and the hash still matches the latest search. The page is either a not-found notice, a
 * simple themed wrapper, or the dictionary's own HTML template filled with the result and its CSS.
 * Any error while rendering falls back to a themed error page asking for a redownload.
 */
package com.manage

import android.os.Message
import android.text.TextUtils
import android.webkit.WebView
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import java.util.Locale

object SearchDictionaryHandler : (Message?) -> Unit {
    override fun invoke(m: Message?) {
        // The activity is held weakly, so it may be gone or finishing by the time the message
        // arrives; then nothing is drawn.
        val act = WordInformationManager.weakActivity?.get()
        if (act != null && !act.isFinishing) {
            val web = act.findViewById<WebView>(R.id.dictionary)

            val dicCached = WordInformationManager.lastSearchedDic
            if (web != null && dicCached != null && m != null) {
                // The payload is a Triple of search hash, searched word and result HTML; a null
                // HTML means the word was not found.
                val resp = m.obj as Triple<Int, String, String?>
                val hash = resp.first
                val word = resp.second
                val html = resp.third
                // Ignore results of an outdated search
                if (WordInformationManager.lastSearchHash == hash) {
                    val dicPage = WordInformationManager.lastSearchedDic_dicPage
                    // The mask drops the alpha byte so only RGB is printed, e.g. 0xFF202020
                    // becomes "#202020".
                    val colorStr = String.format(
                        Locale.ENGLISH,
                        "#%06X",
                        (0xFFFFFF and act.GetThemeColor(android.R.attr.textColor))
                    )
                    val bgStr = String.format(
                        Locale.ENGLISH,
                        "#%06X",
                        (0xFFFFFF and act.GetThemeColor(R.attr.colorPrimary))
                    )
                    try {
                        if (html == null) {
                            web.loadDataWithBaseURL(
                                null,
                                "<html><body style=\"color: $colorStr; background-color:$bgStr\">" +
                                    WordInformationManager.GetDicName(dicCached.name) + "<h2>\"" + TextUtils.htmlEncode(word) + "\" not found in dictionary</h2></body>" + WordInformationManager.css + "</html>",
                                "text/html", "utf-8", null
                            )
                        } else {
                            // The plain wrapper is used when there is no HTML template, or when
                            // the CSS needed for the current mode is missing. dicPage picks
                            // cssDic, otherwise cssBase.
                            if (dicCached.htmlBase == null || ((!dicPage && dicCached.cssBase == null)
                                    || (dicPage && dicCached.cssDic == null))
                            ) {
                                web.loadDataWithBaseURL(
                                    null,
                                    "<html><body style=\"color: $colorStr; background-color:$bgStr\">" +
                                        WordInformationManager.GetDicName(dicCached.name) + "<h2>" + TextUtils.htmlEncode(word) + "</h2>" + html + "</body>" + WordInformationManager.css + "</html>",
                                    "text/html", "utf-8", null
                                )
                            } else {
                                // htmlBase is a format string: the result HTML fills its first
                                // placeholder and the chosen CSS its second. A stray % in the
                                // template throws, which leads to the error page below.
                                web.loadDataWithBaseURL(
                                    null, java.lang.String.format(
                                        Locale.ENGLISH,
                                        dicCached.htmlBase!!,
                                        html,
                                        if (dicPage) dicCached.cssDic else dicCached.cssBase
                                    ), "text/html", "utf-8", null
                                )
                            }
                        }
                    } catch (e: Exception) {
                        ELog.Log("*** dictionry cursor error ****")
                        ELog.Log(EelException.GetErrorInfo(e))
                        // This error page also uses the dictionary name and theme colours, which
                        // were computed before the try.
                        web.loadDataWithBaseURL(
                            null,
                            "<html><body style=\"color: $colorStr; background-color:$bgStr\">" +
                                WordInformationManager.GetDicName(dicCached.name) + "<h1> " + act.resources.getString(R.string.dictionary_error_request_redownload) + " </h1></body>" + WordInformationManager.css + "</html>",
                            "text/html", "utf-8", null
                        )
                    }
                }
            }
        }
    }
}
