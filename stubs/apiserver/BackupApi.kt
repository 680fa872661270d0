// Stand-in server endpoint backup.php (DatabaseManager backup jobs): keeps each user's last uploaded
// backup zip (multipart field uploadedFile) and its time in memory. POST -> {stat, time};
// ?request=version -> {stat, time} (time 0 when there is none); a plain GET -> the zip (404 if none).
package apiserver

object BackupApi : Endpoint {
    class Backup(val time: Long, val zip: ByteArray, val manual: Boolean)

    override fun Handle(req: Request): Response {
        val account = req.RequireAccount()
        val last = account.store["backup"] as Backup?
        return when {
            req.method == "POST" -> {
                val zip = req.parts["uploadedFile"]?.second ?: throw ApiError(400, "no uploadedFile")
                if (zip.size < 4 || zip[0] != 'P'.code.toByte() || zip[1] != 'K'.code.toByte())
                    return Json("stat" to false, "reason" to "not a zip file")
                val backup = Backup(System.currentTimeMillis() / 1000, zip, req.Param("manual") == "1")
                account.store["backup"] = backup
                account.hasBackup = true
                Json("stat" to true, "time" to backup.time)
            }
            req.Param("request") == "version" -> Json("stat" to true, "time" to (last?.time ?: 0L))
            else -> Response(200, last?.zip ?: throw ApiError(404, "no backup"), "application/zip")
        }
    }
}
