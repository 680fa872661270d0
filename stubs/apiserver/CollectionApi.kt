// Stand-in server endpoint of the collections (collection.php): one collection by id and the
// checksums of collections, from stubs/apiserver/data/collection/<App-Name>/<id>.json.
package apiserver

import com.manage.ResourceManager
import com.talvelio.common.util.FileManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher

// collection.php?id=N -> the collection as the app stores it (gzip, then the data cipher);
// POST {ids:[...]} -> {"<id>": md5 of that file} for the ids the server has
object CollectionApi : Endpoint {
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
        val id = req.Param("id") ?: throw ApiError(400, "no id")
        return Response(200, Collection(app, id) ?: throw ApiError(404, "no collection $id"), "application/octet-stream")
    }
}
