package com.manage

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.VersionUtil
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONObject

/**
 * The user's account on the app's API: the login kept in appPrefs (written by LoginActivity or
 * taken from a sibling app by SettingsManager.Sync), the sign-up / log-in / reset requests of
 * user.php, and the app version the server asks for (version.php).
 */
object UserAccountManager {

    enum class VersionStat {
        UP_TO_DATE, NEW_VERSION_AVAILABLE, MINIMUM_VIOLATED
    }

    class UserInfo(val username: String, val email: String, private val appModes: String) {
        // app_modes as the server sent it at log-in, e.g. {"merged_app": 1}
        fun getAppModes(): Map<String, Int> {
            val modes = HashMap<String, Int>()
            // Bad or empty JSON gives an empty map. A value that is not a number reads as 0
            // through optInt.
            try {
                val json = JSONObject(appModes)
                for (key in json.keys())
                    modes[key] = json.optInt(key)
            } catch (e: Exception) {
            }
            return modes
        }
    }

    fun GetUserInfo(): UserInfo {
        val prefs = SettingsManager.appPreferences
        // Missing preferences read as empty strings, so no field is ever null.
        return UserInfo(prefs.getString("username", "") ?: "", prefs.getString("email", "") ?: "", prefs.getString("appModes", "") ?: "")
    }

    fun LoginDataAvailable(): Boolean {
        val prefs = SettingsManager.appPreferences
        // All three must be non-empty; a login that lacks any of them counts as no login.
        return listOf("username", "email", "pwd").all { !prefs.getString(it, "").isNullOrEmpty() }
    }

    // the stored login goes with every API request; the server answers 401 when it is no longer valid
    fun GetUserBaseHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["App-Version"] = ZApplication.apkVersion
        if (LoginDataAvailable()) {
            // The !! holds because LoginDataAvailable has just found these values non-empty.
            headers["User-Email"] = SettingsManager.appPreferences.getString("email", "")!!
            headers["User-Pwd"] = SettingsManager.appPreferences.getString("pwd", "")!!
        }
        return headers
    }

    private fun UserRequest(request: String, body: JSONObject, callback: (Boolean, ByteArray) -> Unit) {
        // The stored login headers are left out, and the body carries the email and password
        // instead.
        NetworkIO("user $request", "user.php", "POST", returnType = NetworkIO.RETURN_BYTE_ARRAY,
                getParameters = mapOf("request" to request), json = body, skipUserHeaders = true, onFinish = callback).Start()
    }

    fun LoginAPI(email: String, pwd: String, callback: (Boolean, ByteArray) -> Unit) =
            UserRequest("login", JSONObject().put("email", email).put("password", pwd), callback)

    fun SignupAPI(username: String, name: String, email: String, pwd: String, subscribe: Boolean, callback: (Boolean, ByteArray) -> Unit) =
            UserRequest("signup", JSONObject().put("username", username).put("name", name).put("email", email)
                    .put("password", pwd).put("subscribe", subscribe), callback)

    fun ResetPasswordAPI(email: String, callback: (Boolean, ByteArray) -> Unit) =
            UserRequest("reset", JSONObject().put("email", email), callback)

    // wipes the login here and in the sibling apps, then restarts the app at its launcher
    fun Logout() {
        ELog.Log("logout")
        SettingsManager.appPreferences.edit().putString("appModes", "").commit()
        SettingsManager.ResetLogin(false)
    }

    // from the versions the server gave at the last check; second is the url of the new apk
    fun CheckMinimumVersionViolation(): Pair<VersionStat, String> {
        val prefs = SettingsManager.appPreferences
        val url = prefs.getString("updateUrl", "") ?: ""
        val stat = when {
            // The minimum is checked first, so a violated minimum wins even when a newer version
            // also exists.
            VersionUtil.VersionCompare(ZApplication.apkVersion, prefs.getString("minimumVersion", "") ?: "") < 0 -> VersionStat.MINIMUM_VIOLATED
            VersionUtil.VersionCompare(ZApplication.apkVersion, prefs.getString("newestVersion", "") ?: "") < 0 -> VersionStat.NEW_VERSION_AVAILABLE
            else -> VersionStat.UP_TO_DATE
        }
        return Pair(stat, url)
    }

    // asks the server at most once an hour (every time while the minimum is violated); a newer app
    // is announced once, a violated minimum every time
    fun CheckNewVersionAvailability() {
        val prefs = SettingsManager.appPreferences
        // 3600000 ms is one hour. abs keeps a clock that was set back from putting off the next
        // check.
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("last_version_check", 0)) < 3600000L
                && CheckMinimumVersionViolation().first != VersionStat.MINIMUM_VIOLATED)
            return
        NetworkIO("version check", "version.php", "GET", returnType = NetworkIO.RETURN_BYTE_ARRAY, onFinish = { success, rs ->
            if (success) try {
                val json = JSONObject(String(rs, Charsets.UTF_8))
                // The check time is stored only after a good response, so a failed request is
                // tried again on the next call.
                prefs.edit().putLong("last_version_check", System.currentTimeMillis()).putString("newestVersion", json.getString("version")).putString("minimumVersion", json.getString("minimum"))
                        .putString("updateUrl", json.optString("url")).commit()
                val (stat, url) = CheckMinimumVersionViolation()
                // && binds tighter than ||: a violated minimum always alerts, while a new version
                // alerts only if it was not announced before.
                if (stat == VersionStat.MINIMUM_VIOLATED || stat == VersionStat.NEW_VERSION_AVAILABLE && prefs.getString("announcedVersion", "") != json.getString("version")) {
                    // Stored for a violated minimum too, so once the minimum is met the same
                    // version is not announced again.
                    prefs.edit().putString("announcedVersion", json.getString("version")).commit()
                    ZActivity.BroadCastAlert(predefinedAlert = ZActivity.Companion.PredefinedAlert.APP_UPDATE,
                            extras = listOf("updateUrl" to url, "minimumViolation" to if (stat == VersionStat.MINIMUM_VIOLATED) "1" else "0"))
                }
            } catch (e: Exception) {
                ELog.Log("*** version check bad response ***")
            }
        }).Start()
    }

    // the apk is fetched by the browser from the url the server gave
    fun UpdateApp(act: Activity, url: String) {
        try {
            // With no app to open the URL, the toast is shown instead.
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(act, R.string.noMarket, Toast.LENGTH_LONG).show()
        }
    }
}
