/*
 * Handles the database reply for a word lookup and shows the result in the dictionary WebView.
 * Only WP messages are processed; other message types are logged. An unknown word gets a local
 * not-found page. A known word loads the remote wordsearch page with the user's headers when
 * online, or a no-connection notice otherwise.
 */
package com.manage

import android.os.Message
import android.text.TextUtils
import android.util.Pair
import android.webkit.WebView
import com.database.WPData
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication
import java.net.URLEncoder

object WordGetHandler : (Message?) -> Unit {
    override fun invoke(m: Message?) {
        if (m != null) {
            // The message type is compared by enum ordinal, so what must equal
            // DatabaseManager.MessageType.WP.ordinal.
            if (m.what == DatabaseManager.MessageType.WP.ordinal) {
                // The payload pairs the searched word with its WPData, which is null when the word
                // is not in the database.
                val res = m.obj as Pair<String, WPData?>
                val wp = res.second
                val act = WordInformationManager.talvelioGetWordAct.get()
                // Nothing is drawn if the activity is gone or the lookup was interrupted in the
                // meantime.
                if (act != null && !WordInformationManager.interruptTalvelioGetWord) {
                    val web = act.findViewById<WebView>(R.id.dictionary)
                    if (wp == null) {
                        web.loadDataWithBaseURL(
                            null,
                            "<html><body><h2>\"" + TextUtils.htmlEncode(res.first) + "\" not found in talvelio</h2></body>" + WordInformationManager.css + "</html>",
                            "text/html",
                            "utf-8",
                            null
                        )
                    } else {
                        if (act.GetNetworkStat()) {
                            val url = ApiManager.GetApiUrl("wordsearch.php")
                            val headers = UserAccountManager.GetUserBaseHeaders()
                            // The app name is looked up by the current app number; the !! throws
                            // if that number has no entry in the map.
                            headers["App-Name"] =
                                ZApplication.appCodeToName[ZApplication.appNum]!!
                            // The word, id and type are each URL-encoded as UTF-8, giving a query
                            // like ?word=...&id=...&type=....
                            web.loadUrl(
                                "$url?word=" + URLEncoder.encode(
                                    res.first,
                                    "utf-8"
                                ) + "&id=" + URLEncoder.encode(
                                    wp.id.id.toString(),
                                    "utf-8"
                                ) + "&type=" + URLEncoder.encode(wp.id.type.v.toString(), "utf-8"), headers
                            )
                        } else {
                            // When offline, no request is made and a static notice is shown
                            // instead.
                            web.loadDataWithBaseURL(
                                null,
                                "<html><body> <meta charset=\"utf-8\">" + act.resources.getString(R.string.noConnection) + "</body>" + WordInformationManager.css + "</html>",
                                "text/html",
                                "utf-8",
                                null
                            )
                        }
                    }
                }
            } else {
                ELog.Log("WordInformation GetWordHandler database manager return another message type: " + m.what)
            }
        }
    }
}
