// Stand-in server endpoint avatar.php (the home screen's drawer): each user's picture, kept in memory.
// GET -> {stat, hasAvatar, url} of the signed-in user; POST (multipart field uploadedFile, an image)
// keeps the picture -> {stat, url}; GET ?user=<username> -> the picture itself (what the url points at).
package apiserver

object AvatarApi : Endpoint {
    private val TYPES = mapOf("89504E47" to "image/png", "FFD8FF" to "image/jpeg", "47494638" to "image/gif", "52494646" to "image/webp")

    private fun Type(image: ByteArray): String? {
        val hex = image.take(4).joinToString("") { "%02X".format(it) }
        return TYPES.entries.firstOrNull { hex.startsWith(it.key) }?.value
    }

    private fun Url(req: Request, account: UserApi.Account): String = (account.store["avatar"] as? ByteArray)?.let {
        "http://${req.Header("Host")}${ApiServer.apiPath}avatar.php?user=${account.username}&v=${it.contentHashCode()}"
    } ?: ""

    override fun Handle(req: Request): Response {
        req.Param("user")?.let { user ->
            val image = UserApi.accounts.values.firstOrNull { it.username == user }?.store?.get("avatar") as? ByteArray
                    ?: throw ApiError(404, "no picture")
            return Response(200, image, Type(image)!!)
        }
        val account = req.RequireAccount()
        if (req.method == "POST") {
            val image = req.parts["uploadedFile"]?.second ?: throw ApiError(400, "no file")
            if (Type(image) == null)
                return Json("stat" to false, "reason" to "The file is not a picture")
            account.store["avatar"] = image
        }
        return Json("stat" to true, "hasAvatar" to account.store.containsKey("avatar"), "url" to Url(req, account))
    }
}
