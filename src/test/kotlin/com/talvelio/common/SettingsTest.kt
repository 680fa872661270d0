/*
 * Tests drive the settings and about screens under Robolectric by clicking preferences and picking
 * entries from their dialogs, then read the results back from the stored preferences, newly built
 * views and DatabaseManager. Pick and GoalStep act on the fragment tagged "Settings", and each one
 * idles the main looper or relies on a synchronous listener so that its effects are visible before
 * the next assertion. Sibling is a content provider registered for another package, and it records
 * every key and value the app inserts into a static map. InstallSibling must run before the
 * activity is built, so that the app can find the provider when the summation switch is turned on.
 */
package com.talvelio.common

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.widget.HLWebView
import com.talvelio.common.util.ZApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Settings (job 33) and About (job 34) as a user drives them
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter rather than a stored value, so each access reads whatever
     * SettingsManager.userPreferences holds at that moment.
     */
    private val prefs get() = SettingsManager.userPreferences

    // a sibling app's settings provider: keeps what this app sends it
    class Sibling : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = ""
        /**
         * Each insert must carry non-null values with a "key" entry. The value keeps its boxed
         * type, so the assertions below compare a Boolean true and an Int, not strings. It returns
         * null because the caller is not expected to need a row address.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? { got[v!!.getAsString("key")] = v.get("value"); return null }
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The map lives in the companion, so it outlives the test that filled it. InstallSibling
         * empties it so that entries from an earlier test cannot satisfy a later assertion.
         */
        companion object { val got = HashMap<String, Any>() }
    }

    private fun InstallSibling() {
        TestKit.InstallSibling(Sibling::class.java, "zappsettings", "com.talvelio.sibling")
        Sibling.got.clear()
    }

    /**
     * Both the cast and the !! throw when the fragment tag or the preference key is not on the
     * screen, so a wrong key fails at once instead of clicking nothing.
     */
    private fun Pref(act: SettingsActivity, key: String): Preference =
            (act.supportFragmentManager.findFragmentByTag("Settings") as SettingsActivity.SettingsFragment).findPreference(key)!!

    // taps a list preference and picks one of the entries its dialog shows
    private fun Pick(act: SettingsActivity, key: String, entry: String) {
        Pref(act, key).performClick()
        val list = (TestKit.Dialog() as AlertDialog).listView
        // Matches the visible entry text, not the stored value, and first throws if no entry
        // carries that exact text. The view passed to the click is null and the id is 0, because
        // only the position is used to choose.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it).toString() == entry }, 0)
        // Runs the posted work that follows the pick, such as closing the dialog and applying the
        // change, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // one step of the study goal's seek bar to the right, as the arrow key moves it
    private fun GoalStep(act: SettingsActivity) {
        val f = act.supportFragmentManager.findFragmentByTag("Settings") as SettingsActivity.SettingsFragment
        // Searches only the list's attached children, so the study goal row must already be laid
        // out on screen. first throws if no row holds the preference seek bar.
        val bar = (0 until f.listView.childCount).mapNotNull { f.listView.getChildAt(it).findViewById<SeekBar>(androidx.preference.R.id.seekbar) }.first()
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    @Test
    fun settingsAreStoredWhereTheScreensReadThem() {
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        Pick(ctl.get(), "pref_appTheme", "Dark")
        val act = ctl.get() // drawn again, in the chosen theme
        assertEquals(0xFF212121.toInt(), act.GetThemeColor(R.attr.ColorBars))
        assertEquals("Dark", Pref(act, "pref_appTheme").summary)

        Pick(act, "pref_storageLocation", "SD card")
        // A list preference stores its entry value as a string, and "1" here is the position of
        // "SD card". The default is returned only when the key was never written.
        assertEquals("1", prefs.getString("pref_storageLocation", "0"))
        Pick(act, "pref_playerTranslateVisualMode", "In place of the sentence")
        Pick(act, "pref_player_font", "Bookerly")
        // The view is created after the pick, so the assertion checks the mode a newly built view
        // carries.
        assertEquals(1, HLWebView(act).translateVisualizationMode)
        assertEquals("1", prefs.getString("pref_player_font", "0"))
        Pick(act, "pref_leitnerSentenceReader", "Text to speech only")
        // The default "1" differs from the expected "3", so this fails if the pick never reached
        // the preferences.
        assertEquals("3", prefs.getString("pref_leitnerSentenceReader", "1"))
        Pick(act, "pref_show_help", "Show no help")
        assertFalse(HelpActivity.IsBeforeStage(HelpActivity.HELP_STAGE_MOVE_REMAINING_TO_KNOWN))
    }

    @Test
    fun studyGoalGoesToSiblingAppsOnlyWhileSummed() {
        InstallSibling()
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        GoalStep(act)
        // With summation off, one step sets the local goal to 25 minutes in seconds and sends
        // nothing to the sibling.
        assertEquals(25 * 60, DatabaseManager.GetStudyDurationGoal())
        assertTrue(Sibling.got.isEmpty())

        Pref(act, "pref_sumStudyGoal").performClick()
        assertTrue(TestKit.DialogTexts().contains(act.getString(R.string.pref_study_duration_summation_warning_activation)))
        // Map equality requires exactly these two keys. Switching summation on sends the current
        // goal along with the switch, without another step.
        assertEquals(mapOf("pref_sumStudyGoal" to true, "pref_study_duration_goal" to 21), Sibling.got)
        GoalStep(act)
        // The next step sends 22 while the local goal goes from 25*60 to 30*60 seconds, so one
        // step is one unit at the sibling and five minutes locally.
        assertEquals(22, Sibling.got["pref_study_duration_goal"])
        assertEquals(30 * 60, DatabaseManager.GetStudyDurationGoal())
    }

    @Test
    fun aboutShowsTheVersionAndTenTapsWithoutThePlanDoNotUnlock() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The expected text has two spaces between the word and the version.
        assertEquals("Version  " + ZApplication.apkVersion, about.findViewById<TextView>(R.id.version)!!.text.toString())
        repeat(10) { about.findViewById<View>(R.id.appLogo)!!.performClick() }
        assertFalse(prefs.getBoolean("pref_developer_options", false))
        // Null means no toast was shown at any point during this test, not only after the last
        // tap.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun movingFromOtherAppsGoesOnOnceStorageIsAllowed() {
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        SettingsActivity.TS_MoveFromOtherApps(act)
        // Robolectric shows no system prompt, so the test takes the recorded request and answers
        // it itself with the same request code and permissions.
        val asked = shadowOf(act).lastRequestedPermission
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        // The permission is granted in the shadow application as well, so any check the app makes
        // after the callback also sees the grant.
        shadowOf(act.application).grantPermissions(*asked.requestedPermissions)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The move goes on after the grant and ends in a dialog containing the done text. Await
        // fails after its default 15 seconds if that dialog never shows.
        TestKit.Await { TestKit.DialogTexts().contains(act.getString(R.string.done)) }
    }
}
