// Stand-in server endpoints of the dictionary panel: wordsearch.php (a word's description page)
// and dictionarylist.php (the dictionaries offered). Offline dictionary files (SQLite, see
// WordInformationManager.Dictionary) and pronunciations (<word>_us|uk.mp3) are static files of the
// resource mirror, under data/res/dictionary and data/res/pronounce/en.
package apiserver

import android.text.TextUtils
import org.json.JSONObject

// wordsearch.php?word=&id=&type=: the page the panel's search tab shows, from data/dictionary/words.json
object WordsearchApi : Endpoint {
    private val words: JSONObject by lazy { ApiServer.ReadJson("dictionary/words.json") as JSONObject }

    override fun Handle(req: Request): Response {
        req.RequireAccount()
        val word = req.Param("word")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "no word")
        val e = words.optJSONObject(word)
        val body = if (e == null) "<h2>No description of \"${TextUtils.htmlEncode(word)}\" yet</h2>"
        else "<h1>${TextUtils.htmlEncode(word)}</h1><p><i>${e.getString("pos")}</i></p><p>${e.getString("definition")}</p><p>&ldquo;${e.getString("example")}&rdquo;</p>"
        return Response(200, "<html><head><meta charset=\"utf-8\"></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}

// dictionarylist.php: [{name, info, url_online, url_offline, fileName}] from data/dictionary/list.json
object DictionarylistApi : Endpoint {
    override fun Handle(req: Request): Response = Json(ApiServer.ReadJson("dictionary/list.json"))
}
