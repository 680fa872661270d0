// Stand-in server endpoint inbox.php (InboxActivity): the messages of data/plans/inbox.json
// ({data:[{id, title, content, date (ms)}]}); ?request=id-list gives their ids only.
package apiserver

import org.json.JSONArray
import org.json.JSONObject

object InboxApi : Endpoint {
    override fun Handle(req: Request): Response {
        val inbox = ApiServer.ReadJson("plans/inbox.json") as JSONObject
        val data = inbox.getJSONArray("data")
        return when (req.Param("request")) {
            "inbox" -> Json(inbox)
            "id-list" -> Json(JSONArray((0 until data.length()).map { data.getJSONObject(it).getLong("id") }))
            else -> throw ApiError(400, "unknown request")
        }
    }
}
