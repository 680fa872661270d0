// Stand-in server endpoints for the account (user.php, version.php) and the reports the app
// sends (error.php, contactus.php); accounts and reports live in memory. No mail is sent.
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

private fun Refuse(field: String, msg: String) = Json("stat" to false, "reason" to JSONObject().put(field, JSONArray().put(msg)))

// user.php?request=signup|login|reset, POST JSON
object UserApi : Endpoint {
    class Account(val username: String, val name: String, val email: String, var password: String, val subscribe: Boolean) {
        var hasBackup = false
        val appModes = JSONObject()
        // what other endpoints keep per user
        val store = ConcurrentHashMap<String, Any>()
    }

    val accounts = ConcurrentHashMap<String, Account>()
    // reset tokens by email (a real server would mail a link holding the token)
    val resets = ConcurrentHashMap<String, String>()

    private fun LoginAnswer(a: Account) = Json("stat" to true, "username" to a.username, "email" to a.email,
            "has_backup" to a.hasBackup, "app_modes" to a.appModes)

    override fun Handle(req: Request): Response {
        val body = req.json
        val email = body.optString("email").trim().lowercase()
        return when (req.Param("request")) {
            "signup" -> {
                val username = body.optString("username").trim()
                val password = body.optString("password")
                when {
                    !Regex("[\\w.]{3,30}").matches(username) -> Refuse("username", "Use 3 to 30 letters, digits, '_' or '.'")
                    accounts.values.any { it.username.equals(username, true) } -> Refuse("username", "This username is taken")
                    !EMAIL.matches(email) -> Refuse("email", "This email address is not valid")
                    accounts.containsKey(email) -> Refuse("email", "An account with this email already exists")
                    password.length < 6 -> Refuse("password", "The password needs at least 6 characters")
                    else -> {
                        val account = Account(username, body.optString("name", username), email, password, body.optBoolean("subscribe"))
                        accounts.putIfAbsent(email, account)?.let { Refuse("email", "An account with this email already exists") }
                                ?: LoginAnswer(account)
                    }
                }
            }
            "login" -> {
                // the email field also takes the username
                val account = accounts[email] ?: accounts.values.firstOrNull { it.username.equals(email, true) }
                when {
                    account == null -> Refuse("email", "No account is registered with this email")
                    account.password != body.optString("password") -> Refuse("password", "The password is wrong")
                    else -> LoginAnswer(account)
                }
            }
            "reset" -> {
                if (!accounts.containsKey(email))
                    Json("stat" to false, "reason" to "No account is registered with $email")
                else {
                    resets[email] = UUID.randomUUID().toString()
                    Json("stat" to true, "reason" to "A password reset for $email was requested; this stand-in server sends no mail.")
                }
            }
            else -> throw ApiError(400, "unknown request")
        }
    }
}

// version.php: newest and minimum app version and where the new apk is, from data/version.json
object VersionApi : Endpoint {
    val info: JSONObject by lazy { ApiServer.ReadJson("version.json") as JSONObject }

    override fun Handle(req: Request): Response = Json(info)
}

// error.php: error reports sent by ErrorDialog.SendError, kept in order of arrival
object ErrorApi : Endpoint {
    val reports = CopyOnWriteArrayList<JSONObject>()

    override fun Handle(req: Request): Response {
        if (req.json.optString("error").isEmpty())
            throw ApiError(400, "empty report")
        reports.add(req.json)
        return Json("stat" to true)
    }
}

// contactus.php: messages of ContactUsActivity {subject, email, name, message, log}
object ContactusApi : Endpoint {
    val messages = CopyOnWriteArrayList<JSONObject>()

    override fun Handle(req: Request): Response {
        val missing = listOf("subject", "email", "name", "message").filter { req.json.optString(it).isBlank() }
        if (missing.isNotEmpty())
            return Json("stat" to false, "reason" to "missing " + missing.joinToString())
        messages.add(req.json)
        return Json("stat" to true)
    }
}
