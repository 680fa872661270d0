// Stand-in for xpece support-preference's PreferenceScreenNavigationStrategy (not served): a
// nested preference screen opens as a new fragment, built by the host, in place of the caller.
package net.xpece.android.support.preference

import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

abstract class PreferenceScreenNavigationStrategy {
    class ReplaceFragment(private val callbacks: Callbacks, private val enter: Int, private val exit: Int, private val popEnter: Int, private val popExit: Int) {
        interface Callbacks {
            fun onBuildPreferenceFragment(rootKey: String?): PreferenceFragmentCompat
        }

        fun onPreferenceStartScreen(fragmentManager: FragmentManager, caller: PreferenceFragmentCompat, pref: PreferenceScreen) {
            fragmentManager.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
                    .replace(caller.id, callbacks.onBuildPreferenceFragment(pref.key), caller.tag).addToBackStack(pref.key).commit()
        }

        companion object {
            // shows the screen named rootKey, once the fragment's preferences are in place
            @JvmStatic
            fun onCreatePreferences(fragment: PreferenceFragmentCompat, rootKey: String?) {
                if (rootKey != null)
                    fragment.preferenceScreen = fragment.findPreference<PreferenceScreen>(rootKey)
            }
        }
    }
}
