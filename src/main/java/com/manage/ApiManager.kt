/*
 * Builds API URLs from string-array resources and swaps their host for a chosen mirror, saving the
 * automatically chosen mirror index in user preferences. GetApiUrl picks a base address, then
 * replaces any listed mirror it contains with apiMirrors[mirrorIndex]. OnApiError advances
 * apiMirrorIndex for URLs that URLUtil rejects while mirror choice is automatic, so later
 * GetApiUrl calls use the new mirror.
 */
package com.manage

import android.webkit.URLUtil
import com.exception.ELog
import com.talvelio.common.R
import com.talvelio.common.util.LazyMutable
import com.talvelio.common.util.ZApplication

object ApiManager {
    val apiMirrors: Array<String> by lazy { ZApplication.appContext.resources.getStringArray(R.array.apiMirrors) }
    /**
     * A saved negative index maps to the last mirror, and one past the end maps to 0.
     */
    var apiMirrorIndex by LazyMutable(initializer = {
        val latestIndex = SettingsManager.userPreferences.getInt("api_mirror_latest_index", 0)
        when {
            latestIndex < 0 -> apiMirrors.size - 1
            latestIndex < apiMirrors.size -> latestIndex
            else -> 0
        }
    }, onSet = {
        when {
            // Wraps around and saves the wrapped value: with 3 mirrors, setting 3 stores 0 and
            // setting -1 stores 2.
            it < 0 -> apiMirrors.size - 1 // last index
            it >= apiMirrors.size -> 0
            else -> it
        }.also { SettingsManager.userPreferences.edit().putInt("api_mirror_latest_index", it).apply() }
    })
    var apiMirrorErrorIndex = 1

    fun GetApiUrl(dir: String): String {
        return when (ZApplication.CODE_TEST) {
            "en" -> {
                val index =
                        if (SettingsManager.userPreferences.getBoolean("pref_developer_options", false))
                            SettingsManager.userPreferences.getString("pref_devApiSelect", "1")!!.toInt()
                        else
                            1
                ZApplication.appContext.resources.getStringArray(R.array.apiHttps)[index] + dir
            }
            else -> ZApplication.appContext.resources.getStringArray(R.array.apiHttps)[0] + dir
        }.let { // redirect to mirrors
            // 0 means automatic, using apiMirrorIndex; n selects mirror n-1.
            val selectedMirror = SettingsManager.userPreferences.getString("pref_serverMirrors", "0")!!.toInt()
            val mirrorIndex =
                    if (selectedMirror == 0)
                        apiMirrorIndex
                    else
                        (selectedMirror - 1)
            for (mirror in apiMirrors) {
                // The match ignores case, and only the first listed mirror found in the URL is
                // replaced. With no match, the URL is returned unchanged.
                if (it.contains(mirror, true)) {
                    val targetMirror = apiMirrors[mirrorIndex]
                    return it.replace(mirror, targetMirror, true)
                }
            }
            it
        }
    }

    fun OnApiError(api: String) {
        if (!URLUtil.isValidUrl(api)) {
            if (SettingsManager.userPreferences.getString("pref_serverMirrors", "0")!!.toInt() == 0) {
                apiMirrors.forEach {
                    // The counter persists across calls; each time it passes 2, the next mirror is
                    // chosen.
                    apiMirrorErrorIndex++
                    if (apiMirrorErrorIndex > 2) {
                        apiMirrorIndex++
                        apiMirrorErrorIndex = 0
                        ELog.Log("*** multiple api errors. switching to api $apiMirrorIndex ${apiMirrors[apiMirrorIndex]}***")
                    }
                }
            }
        }
    }
}
