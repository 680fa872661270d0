// Stand-in server endpoint rating.php (RatingDialog): each user's rating and comment of the app, or of
// parts when the body names them (ids/slugs), kept in memory, and the average of all users' ratings.
package apiserver

import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

object RatingApi : Endpoint {
    class Rating(val rating: Int, val comment: String)

    // rated thing ("app" or the parts' slugs) -> user email -> rating
    val ratings = ConcurrentHashMap<String, ConcurrentHashMap<String, Rating>>()

    override fun Handle(req: Request): Response {
        val key = req.json.optJSONArray("slugs")?.join(",") ?: "app"
        val users = ratings.getOrPut(key) { ConcurrentHashMap() }
        return when (req.Param("request")) {
            "post_user_rating" -> {
                val email = req.RequireAccount().email
                val rating = req.json.optInt("rating")
                if (rating !in 1..5)
                    Json("stat" to false, "reason" to JSONArray().put("Choose a rating from 1 to 5"))
                else {
                    users[email] = Rating(rating, req.json.optString("comment"))
                    Json("stat" to true)
                }
            }
            // a comment in the answer tells the app that the user has rated
            "user_rating" -> users[req.RequireAccount().email]?.let { Json("stat" to true, "rating" to it.rating, "comment" to it.comment) }
                    ?: Json("stat" to true)
            "total_rating" -> Json("stat" to true, "rating" to (users.values.map { it.rating }.average().takeUnless { it.isNaN() } ?: 0.0),
                    "rating_count" to users.size)
            else -> throw ApiError(400, "unknown request")
        }
    }
}
