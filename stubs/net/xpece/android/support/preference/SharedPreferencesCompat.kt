// Stand-in for xpece support-preference's SharedPreferencesCompat (not served).
package net.xpece.android.support.preference

import android.content.SharedPreferences

object SharedPreferencesCompat {
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String, defValues: Set<String>): Set<String> = prefs.getStringSet(key, defValues) ?: defValues
}
