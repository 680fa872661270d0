// Stand-in server endpoint topic.php (DiscourseActivity): the forum topics of a part, from
// data/part/topics.json (topics by the slug of the part they are about), newest post first, and the
// forum page that opens a new topic about the part.
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant

object TopicApi : Endpoint {
    private val data: JSONObject by lazy { ApiServer.ReadJson("part/topics.json") as JSONObject }

    // body {ids: [...], slugs: [...]}: the path from the collection down to the part
    override fun Handle(req: Request): Response {
        val slugs = req.json.optJSONArray("slugs") ?: throw ApiError(400, "no slugs")
        if (slugs.length() == 0) throw ApiError(400, "no slugs")
        val part = slugs.getString(slugs.length() - 1)
        val forum = data.getString("forum")
        val list = data.getJSONObject("topics").optJSONArray(part) ?: JSONArray()
        val topics = (0 until list.length()).map { list.getJSONObject(it) }.sortedByDescending { it.getString("last_posted_at") }.map {
            JSONObject().put("topic_title", it.getString("title"))
                    .put("topic_url", "$forum/t/${it.getString("title").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')}/${it.getInt("id")}")
                    .put("posts_count", it.getInt("posts"))
                    .put("last_posted_at", Instant.parse(it.getString("last_posted_at")).toEpochMilli())
                    .put("avatar_url", forum + it.getString("avatar"))
        }
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        return Json("topics" to JSONArray(topics), "topic_creation_url" to "$forum/new-topic?category=${enc(slugs.getString(0))}&tags=${enc(part)}")
    }
}
