// Stand-in for the app's own HTTP API (not available): a small server on 127.0.0.1 (JDK
// com.sun.net.httpserver), run in the same JVM by the tests and the start command. It serves
// R.array.apiHttps[0] (endpoints, e.g. /api/user.php) and R.array.resourceMirrors[0] (static files
// from stubs/apiserver/data/res). An endpoint "name.php" is the handler registered under that
// name, else the object apiserver.NameApi (an Endpoint in its own file of this folder).
// Endpoints answer 200 with the JSON the app parses; 401 when the login headers do not match an
// account (the app then wipes its login).
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

fun interface Endpoint {
    fun Handle(req: Request): Response
}

class ApiError(val status: Int, message: String) : Exception(message)

class Response(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

fun Json(obj: Any): Response = Response(200, obj.toString().toByteArray(Charsets.UTF_8))

fun Json(vararg pairs: Pair<String, Any?>): Response = Json(JSONObject(pairs.toMap()))

class Request(val method: String, val path: String, val query: Map<String, List<String>>,
              private val headers: Map<String, String>, val body: ByteArray, private val contentType: String) {

    fun Param(name: String): String? = query[name]?.firstOrNull()

    // values sent as name[]=a&name[]=b
    fun Params(name: String): List<String> = query["$name[]"] ?: query[name] ?: emptyList()

    fun Header(name: String): String? = headers[name.lowercase()]

    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ApiError(400, "body is not a JSON object")
        }
    }

    // multipart/form-data parts by field name: file name (or "") and content
    val parts: Map<String, Pair<String, ByteArray>> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1)
                ?: throw ApiError(400, "not a multipart request")
        val text = String(body, Charsets.ISO_8859_1)
        text.split("--$boundary").mapNotNull { part ->
            val head = part.indexOf("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, maxOf(head, 0)))?.groupValues?.get(1)
            if (head < 0 || name == null) null
            else name to Pair(Regex("filename=\"([^\"]*)\"").find(part.substring(0, head))?.groupValues?.get(1) ?: "",
                    part.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    // the account whose login the app sends with each request (UserAccountManager.GetUserBaseHeaders)
    fun Account(): UserApi.Account? {
        val account = UserApi.accounts[Header("User-Email")?.lowercase() ?: return null]
        return if (account != null && account.password == Header("User-Pwd")) account else null
    }

    fun RequireAccount(): UserApi.Account = Account() ?: throw ApiError(401, "login required")
}

object ApiServer {
    private val endpoints = ConcurrentHashMap<String, Endpoint>()
    private var server: HttpServer? = null
    var apiPath = "/api/"
        private set
    var resPath = "/res/"
        private set

    // static data of the endpoints, read relative to the project directory
    val dataDir = File(System.getProperty("apiserver.data", "stubs/apiserver/data"))

    fun DataFile(name: String) = File(dataDir, name)

    fun Register(name: String, endpoint: Endpoint) {
        endpoints[name] = endpoint
    }

    // port and paths from the app's own settings: R.array.apiHttps[0] and R.array.resourceMirrors[0]
    @Synchronized
    fun Start(apiUrl: String, resUrl: String) {
        if (server != null)
            return
        // a server started by another Robolectric sandbox (its own copy of this class) gives way
        (System.getProperties()["apiserver.instance"] as? HttpServer)?.stop(0)
        val api = URL(apiUrl)
        apiPath = api.path
        resPath = URL(resUrl).path
        val s = Bind(InetSocketAddress("127.0.0.1", api.port))
        s.executor = Executors.newCachedThreadPool { Thread(it, "apiserver").apply { isDaemon = true } }
        s.createContext("/") { Serve(it) }
        s.start()
        server = s
        System.getProperties()["apiserver.instance"] = s
    }

    // another process (a second test run on this machine) may hold the port for a while: wait
    private fun Bind(address: InetSocketAddress): HttpServer {
        val end = System.currentTimeMillis() + 1800000
        while (true) try {
            return HttpServer.create(address, 0)
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            if (end - System.currentTimeMillis() > 1799000) println("apiserver: waiting for port ${address.port}")
            Thread.sleep(500)
        }
    }

    @Synchronized
    fun Stop() {
        server?.stop(0)
        System.getProperties().remove("apiserver.instance", server)
        server = null
    }

    private fun Find(name: String): Endpoint? = endpoints[name] ?: try {
        val cls = Class.forName("apiserver." + name.removeSuffix(".php").replaceFirstChar { it.uppercase() } + "Api")
        cls.getField("INSTANCE").get(null) as? Endpoint
    } catch (e: ReflectiveOperationException) {
        null
    }

    private fun Query(uri: URI): Map<String, List<String>> = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .map { it.split('=', limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], "UTF-8") }, { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") })

    private fun Serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val response = try {
            val body = ex.requestBody.readBytes()
            when {
                path.startsWith(resPath) -> {
                    val file = File(DataFile("res"), path.removePrefix(resPath))
                    if (!file.canonicalPath.startsWith(DataFile("res").canonicalPath) || !file.isFile)
                        throw ApiError(404, "no such resource")
                    Response(200, file.readBytes(), "application/octet-stream")
                }
                path.startsWith(apiPath) -> {
                    val name = path.removePrefix(apiPath)
                    val endpoint = Find(name) ?: throw ApiError(404, "no endpoint $name")
                    val headers = ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() ?: "" }
                    endpoint.Handle(Request(ex.requestMethod, name, Query(ex.requestURI), headers, body, headers["content-type"] ?: ""))
                }
                else -> throw ApiError(404, "not found")
            }
        } catch (e: ApiError) {
            Response(e.status, JSONObject().put("stat", false).put("reason", e.message).toString().toByteArray())
        } catch (e: Exception) {
            Response(500, JSONObject().put("stat", false).put("reason", e.toString()).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", response.type)
        ex.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        ex.responseBody.use { it.write(response.body) }
    }

    fun ReadJson(name: String): Any = DataFile(name).readText().trim().let { if (it.startsWith("[")) JSONArray(it) else JSONObject(it) }
}
