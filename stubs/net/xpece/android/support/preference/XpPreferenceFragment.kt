// Stand-in for xpece support-preference's XpPreferenceFragment (not served): androidx's
// PreferenceFragmentCompat, whose preferences are built in onCreatePreferences2.
package net.xpece.android.support.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

abstract class XpPreferenceFragment : PreferenceFragmentCompat() {
    abstract fun onCreatePreferences2(savedInstanceState: Bundle?, rootKey: String?)

    final override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = onCreatePreferences2(savedInstanceState, rootKey)

    // the untyped look-up the callers use
    fun findPreference(key: String): Preference? = super.findPreference<Preference>(key)
}
