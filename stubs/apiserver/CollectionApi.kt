// Stand-in server endpoint of the collections (collection.php): the home page's list with its layouts,
// one collection by id and the checksums of collections, from stubs/apiserver/data/collection/<App-Name>/
// (<id>.json each collection, layouts.json the layouts of the home page ("") and of each group).
package apiserver

import com.manage.ResourceManager
import com.talvelio.common.util.FileManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher

// collection.php?id=N -> the collection as the app stores it (gzip, then the data cipher);
// POST {ids:[...]} -> {"<id>": md5 of that file} for the ids the server has;
// no id -> {collection_list: the collections the layouts show (without their children), layouts} of
// the home page, or of the group ?query=
object CollectionApi : Endpoint {
    private fun Preview(app: String, query: String): Response {
        val layouts = (ApiServer.ReadJson("collection/$app/layouts.json") as JSONObject).optJSONArray(query)
                ?: throw ApiError(404, "no group $query")
        val ids = (0 until layouts.length()).flatMap { i ->
            layouts.getJSONObject(i).optJSONArray("collections")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
        }.distinct()
        val list = JSONArray(ids.map { JSONObject(ApiServer.DataFile("collection/$app/$it.json").readText()).apply { remove("children") } })
        return Json("collection_list" to list, "layouts" to layouts)
    }

    private fun Collection(app: String, id: String): ByteArray? {
        val json = ApiServer.DataFile("collection/$app/$id.json").takeIf { it.isFile } ?: return null
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.readBytes()) } }.toByteArray()
        return ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(gz)
    }

    override fun Handle(req: Request): Response {
        val app = req.Header("App-Name") ?: throw ApiError(400, "no App-Name")
        if (req.method == "POST") {
            val ids = req.json.optJSONArray("ids") ?: throw ApiError(400, "no ids")
            val answer = JSONObject()
            for (i in 0 until ids.length())
                Collection(app, ids.get(i).toString())?.let { answer.put(ids.get(i).toString(), FileManager.calculateMD5(it)) }
            return Json(answer)
        }
        val id = req.Param("id") ?: return Preview(app, req.Param("query") ?: "")
        return Response(200, Collection(app, id) ?: throw ApiError(404, "no collection $id"), "application/octet-stream")
    }
}
