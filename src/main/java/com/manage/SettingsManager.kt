/*
 * Shares one login (username, email, pwd) and a few user settings among installed apps signed with
 * the same key. It does this both as a content provider that answers those apps and as a client
 * that calls theirs. Initialize must run first, because every other member reads or writes the two
 * preference stores it opens. Sync pulls an encrypted JSON login from a peer's DATA path,
 * ResetLogin clears the login and can ask peers through LOGIN_RESET, and
 * BroadcastUserSettingChange pushes an Int or Boolean through USER_SETTING, which the peer's
 * insert stores.
 */
package com.manage

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.crashlytics.android.Crashlytics
import com.exception.ELog
import com.talvelio.common.util.SecurePreferences
import com.talvelio.common.util.ZApplication

import org.json.JSONObject

/*
users should call Initialize function before using everything here
 */
class SettingsManager : ContentProvider() {

    companion object {
        private val appPreferencesName = "settings1"
        val userPreferencesName = "settings2"
        /**
         * Each route is the path that must follow AUTHORITY in a URI. BASE is empty, so it matches
         * a bare authority string.
         */
        private val uriPathes = mapOf(
                ProviderUris.DATA to "/data",
                ProviderUris.LOGIN_RESET to "/login_reset",
                ProviderUris.USER_SETTING to "/user_setting",
                ProviderUris.BASE to ""
        )

        private enum class ProviderUris {
            NONE,
            DATA,
            LOGIN_RESET,
            USER_SETTING,
            BASE
        }

        /**
         * Tries ".*" + AUTHORITY + path for each entry in map order and returns the first regex
         * that matches the whole string, so the URI must end with the authority plus exactly that
         * path. For example, a URI ending in AUTHORITY + "/data" gives DATA, and an authority
         * string ending in AUTHORITY gives BASE. Anything else gives NONE.
         */
        private fun MatchUri(uri: String): ProviderUris {
            for (it in uriPathes) {
                val pt = ".*" + AUTHORITY + it.value
                if (Regex(pt).matches(uri))
                    return it.key
            }

            return ProviderUris.NONE
        }

        /**
         * Reading either store before Initialize throws UninitializedPropertyAccessException.
         */
        lateinit var appPreferences: SecurePreferences
            private set
        lateinit var userPreferences: SharedPreferences
            private set

        fun Initialize(context: Context) {
            appPreferences = SecurePreferences(context, appPreferencesName)
            userPreferences = context.getSharedPreferences(userPreferencesName, Context.MODE_PRIVATE)
        }

        /**
         * Drops this app's own package, keeps only packages whose signature matches, and collects
         * every provider authority that MatchUri classifies as BASE. One package can add several
         * authorities, and the list can be empty.
         */
        fun GetFriendApps() : ArrayList<String> {
            val retList = ArrayList<String>()
            ZApplication.appContext.packageManager.getInstalledPackages(
                    PackageManager.GET_PROVIDERS)
                    .filter { it.packageName != ZApplication.appContext.packageName }
                    // a friend app is signed with this app's own key
                    .filter { ZApplication.appContext.packageManager.checkSignatures(ZApplication.appContext.packageName, it.packageName) == PackageManager.SIGNATURE_MATCH }
                    .forEach {
                        it.providers?.forEach {
                            it.authority?.let {
                                if (MatchUri(it) == ProviderUris.BASE)
                                    retList.add(it)
                            }
                        }
                    }

            return retList
        }

        /**
         * Runs only while no username is stored locally. Every matching peer is queried in turn,
         * so a later peer with a non-empty username overwrites what an earlier one wrote. A parse
         * failure is logged for that authority and the loop continues.
         */
        fun Sync() {
            if (!appPreferences.getString("username", "")!!.isEmpty())
                return

            val authorities = GetFriendApps()
            val resolver = ZApplication.appContext.contentResolver
            if (authorities.isNotEmpty())
                for (authority in authorities) {
                    resolver.query(Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(authority).path(uriPathes[ProviderUris.DATA])
                            .build(), null, null, null, null)?.use {
                        // An empty cursor skips this authority; return@use leaves only the use
                        // block, so the cursor is still closed.
                        if (!it.moveToFirst())
                            return@use
                        // Column 0 holds the encrypted JSON that query builds under the "info"
                        // column.
                        val raw = it.getString(0)
                        val decoded = ResourceManager.GetDecryptedString(raw)
                        try {
                            val obj = JSONObject(decoded)
                            // getString turns the numeric version into the string "1". A
                            // non-numeric version throws NumberFormatException, which the catch
                            // below handles.
                            if (obj.getString("version").toInt() == 1) {
                                if (obj.getString("username").length > 0) {
                                    // Each key gets its own edit and a synchronous commit.
                                    appPreferences.edit().putString("username", obj.getString("username")).commit()
                                    appPreferences.edit().putString("email", obj.getString("email")).commit()
                                    appPreferences.edit().putString("pwd", obj.getString("pwd")).commit()
                                }
                            }
                        } catch (e: Exception) {
                            ELog.Log("*** settings json parse failed ***")
                            ELog.Log(authority)
                            Crashlytics.logException(Exception("sync json parse failed\n" + authority, e))
                        }
                    }
                }
        }

        /**
         * Stores empty strings instead of removing the keys, so a later Sync sees an empty
         * username and can pull a login again. With the default localReset=true only local data
         * changes, which is how delete calls it.
         */
        fun ResetLogin(localReset: Boolean = true) {
            appPreferences.edit().putString("username", "").commit()
            appPreferences.edit().putString("email", "").commit()
            appPreferences.edit().putString("pwd", "").commit()

            // For a full reset, each peer is sent a LOGIN_RESET delete. That delete clears only
            // the peer's own login, so the request does not bounce back. This app is then
            // relaunched.
            if (!localReset) {
                val authorities = GetFriendApps()
                val resolver = ZApplication.appContext.contentResolver
                if (authorities.isNotEmpty())
                    for (authority in authorities) {
                        resolver.delete(Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(authority).path(uriPathes[ProviderUris.LOGIN_RESET])
                                .build(), null, null)
                    }

                val intent = ZApplication.appContext.packageManager.getLaunchIntentForPackage(ZApplication.appContext.packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // NEW_TASK is required to start an activity from the application context. Together
                // with CLEAR_TASK it replaces the current task, so the app restarts at its launch
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ZApplication.appContext.startActivity(intent)
            }
        }

        /**
         * The branch is picked from defValue's runtime type. The value sent is valueSet if given,
         * otherwise the stored value of pref, falling back to defValue; for example, ("x", 0)
         * sends the stored Int for "x", or 0. An unsupported type throws only when at least one
         * peer exists. The local store is not written here.
         */
        fun <T> BroadcastUserSettingChange(pref: String, defValue: T, valueSet: T? = null) {
            val authorities = GetFriendApps()
            val resolver = ZApplication.appContext.contentResolver
            for (authority in authorities) {
                val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(authority).path(uriPathes[ProviderUris.USER_SETTING])
                        .build()
                val cv = ContentValues()
                cv.put("key", pref)

                when (defValue) {
                    is Int -> {
                        cv.put("value", (valueSet as Int?) ?: userPreferences.getInt(pref, defValue))
                        resolver.insert(uri, cv)
                    }
                    is Boolean -> {
                        cv.put("value", (valueSet as Boolean?) ?: userPreferences.getBoolean(pref, defValue))
                        resolver.insert(uri, cv)
                    }
                    else -> {
                        throw Exception("not supported type")
                    }
                }

            }
        }

        /**
         * Inverse of ConvertStudyGoalValue: 40 → 20 + 20/5 = 24, and 80 → 28 + 20/10 = 30. Values
         * between steps round down, so 43 → 24.
         */
        fun RevertStudyGoalValue(value: Int): Int {
            if (value <= 20)
                return value

            return if (value <= 60) {
                20 + (value - 20) / 5
            } else {
                28 + (value - 60) / 10
            }
        }

        /**
         * Raw values up to 20 pass through unchanged, 21..28 step by 5 up to 60, and values above
         * 28 step by 10. For example, 24 → 40 and 30 → 80.
         */
        fun ConvertStudyGoalValue(valueRaw: Int): Int {
            if (valueRaw <= 20)
                return valueRaw

            return if (valueRaw <= 28) {
                20 + (valueRaw - 20) * 5
            } else {
                60 + (valueRaw - 28) * 10
            }
        }
    }

    /**
     * Sets up ZApplication so that companion code using ZApplication.appContext works. It does not
     * call Initialize.
     */
    override fun onCreate(): Boolean {
        ZApplication.Initialize(context!!.applicationContext)
        return true
    }

    /**
     * Only DATA is served. It returns a one-row, one-column cursor holding the encrypted version-1
     * JSON in the shape Sync parses; any other URI throws.
     */
    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        when (MatchUri(uri.toString())) {
            ProviderUris.DATA -> {
                val jObj = JSONObject()
                jObj.put("version", 1)
                jObj.put("username", appPreferences.getString("username", ""))
                jObj.put("email", appPreferences.getString("email", ""))
                jObj.put("pwd", appPreferences.getString("pwd", ""))

                val cursor = MatrixCursor(arrayOf("info"), 1)
                cursor.addRow(arrayOf(ResourceManager.GetEncryptedString(jObj.toString())))
                return cursor
            }
            else -> throw IllegalArgumentException("unsupported uri")
        }
    }

    override fun getType(uri: Uri?): String {
        return ""
    }

    /**
     * Stores the pair sent by BroadcastUserSettingChange with apply, so the write to disk is
     * asynchronous. Only Int and Boolean values are accepted. The setting is not forwarded to
     * other apps.
     */
    override fun insert(uri: Uri, values: ContentValues): Uri? {
        val uriStr = uri.toString()
        when (MatchUri(uriStr)) {
            ProviderUris.USER_SETTING -> {
                val key = values.getAsString("key")
                val valObj = values.get("value")

                when (valObj) {
                    is Int -> userPreferences.edit().putInt(key, valObj).apply()
                    is Boolean -> userPreferences.edit().putBoolean(key, valObj).apply()
                    else -> throw Exception("not supported type")
                }

                return Uri.EMPTY
            }
            else -> throw IllegalArgumentException("unsupported delete uri")
        }
    }

    /**
     * LOGIN_RESET clears only the local login, with no relaunch and no fan-out, and reports one
     * affected item.
     */
    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {

        when (MatchUri(uri.toString())) {
            ProviderUris.LOGIN_RESET -> {
                ResetLogin()
                return 1
            }
            else -> throw IllegalArgumentException("unsupported delete uri")
        }
    }

    /**
     * Updates are not supported; it logs and returns -1.
     */
    override fun update(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        ELog.Log("Not implemented")
        return -1
    }
}
