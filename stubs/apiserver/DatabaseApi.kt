// Stand-in server endpoint of the word database (database.php): the newest word database is
// stubs/apiserver/data/database/eeldb.db.
package apiserver

// database.php?request=version -> {version}; database.php -> the newest word database file
object DatabaseApi : Endpoint {
    private val file get() = ApiServer.DataFile("database/eeldb.db")

    override fun Handle(req: Request): Response = when (req.Param("request")) {
        // SQLite keeps user_version in bytes 60..63 of the file header, big-endian
        "version" -> Json("version" to file.readBytes().copyOfRange(60, 64).fold(0) { v, b -> v shl 8 or (b.toInt() and 0xff) })
        null -> Response(200, file.readBytes(), "application/octet-stream")
        else -> throw ApiError(400, "unknown request")
    }
}
