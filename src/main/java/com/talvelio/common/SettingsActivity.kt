/*
 * Hosts the user settings screen. The activity attaches a preference fragment that inflates the
 * settings XML into SettingsManager's private preferences file. One shared change listener keeps
 * each entry's summary in step with its stored value, and per-entry handlers react to theme, study
 * goal, TTS, terms, developer and troubleshoot entries. Nested preference screens open through the
 * ReplaceFragment strategy, which asks the activity to build a fresh fragment for each root key.
 * Two troubleshoot routines in the companion run on a background thread started by ZActivity and
 * report progress, errors, interruption and completion through a handler to the activity's
 * progress dialog.
 */
package com.talvelio.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback
import androidx.preference.PreferenceScreen

import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File

import net.xpece.android.support.preference.CheckBoxPreference
import net.xpece.android.support.preference.ColorPreference
import net.xpece.android.support.preference.ListPreference
import net.xpece.android.support.preference.MultiSelectListPreference
import net.xpece.android.support.preference.PreferenceDividerDecoration
import net.xpece.android.support.preference.PreferenceScreenNavigationStrategy.ReplaceFragment
import net.xpece.android.support.preference.SeekBarDialogPreference
import net.xpece.android.support.preference.SeekBarPreference
import net.xpece.android.support.preference.SharedPreferencesCompat
import net.xpece.android.support.preference.XpPreferenceFragment

/**
 * Activity that sets up the settings toolbar, owns the root settings fragment and passes nested
 * screen requests to the fragment replacement strategy.
 */
class SettingsActivity : ZActivity(), OnPreferenceStartScreenCallback, ReplaceFragment.Callbacks {

    /**
     * Either created in onCreate or, after recreation, looked up by the "Settings" tag, so it
     * always refers to the fragment the FragmentManager actually holds.
     */
    private lateinit var settingsFragment: SettingsFragment
    /**
     * Assigned in onCreate before any preference screen can be tapped; onPreferenceStartScreen
     * depends on it being set.
     */
    private lateinit var mReplaceFragmentStrategy: ReplaceFragment

    /**
     * The preference library calls this when a nested PreferenceScreen is tapped. Returning true
     * tells it the activity has handled the navigation, so the library does nothing more.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        mReplaceFragmentStrategy.onPreferenceStartScreen(supportFragmentManager, caller, pref)
        return true
    }

    /**
     * Fragments for nested screens get an empty minute label and a false SD card flag. Each
     * fragment copies its arguments into the shared companion fields when it creates its
     * preferences.
     */
    override fun onBuildPreferenceFragment(rootKey: String?): PreferenceFragmentCompat {
        return SettingsFragment.newInstance(rootKey, "", false)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // The same fade animations are used when entering and leaving, both going forward and
        // going back.
        mReplaceFragmentStrategy = ReplaceFragment(this, R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out)

        //configure toolbar
        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back) //Set back button as action item
        // The left toolbar button behaves like the system back key. The right button is hidden
        // because this screen has no toolbar action.
        findViewById<View>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        val minuteString = resources.getString(R.string.minute)
        // The SD card counts as available when more than one storage directory is returned.
        // TS_MoveFromOtherApps likewise treats index 1 as the SD card.
        val sdCardAvailable = FileManager.getStorageDirectories(this).size > 1

        // The fragment is added only on first creation. After a configuration change or the theme
        // recreate, the FragmentManager restores the existing fragment, and adding again would
        // stack a second copy under the same tag.
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment.newInstance(null, minuteString, sdCardAvailable)
            supportFragmentManager.beginTransaction().add(R.id.content, settingsFragment, "Settings").commit()
        }
        else
            settingsFragment = supportFragmentManager.findFragmentByTag("Settings") as SettingsFragment
    }

    public override fun onResume() {
        super.onResume()
        HelpActivity.lastReadHelpShow = -1
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the move-resources request code is handled. firstOrNull makes an empty
        // grantResults, as from a cancelled request, count as denied and show the toast.
        if (requestCode == MOVE_RESOURCE_FROM_OTHER_APP_REQUEST_CODE)
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                TS_MoveFromOtherApps(this)
            else
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
    }

    class SettingsFragment : XpPreferenceFragment() {
        /**
         * Builds the whole preference tree. It first reads the arguments into the companion fields
         * used by the summary listener, then points the manager at the user preferences file,
         * inflates settings.xml, binds summaries, and finally attaches the per-entry handlers.
         */
        override fun onCreatePreferences2(savedInstanceState: Bundle?, rootKey: String?) {
            minuteString = arguments?.getString("minuteString") ?: "minute"
            sdCardAvailable = arguments?.getBoolean("sdCardAvailable") == true
            // This must be set before addPreferencesFromResource so the inflated preferences read
            // and write SettingsManager's file instead of the default shared preferences.
            preferenceManager.sharedPreferencesName = SettingsManager.userPreferencesName
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE

            // An empty root screen is installed first so addPreferencesFromResource has something
            // to add to; the developer XML further down is appended to this same screen.
            val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
            preferenceScreen = screen

            addPreferencesFromResource(R.xml.settings)

            // Each bind puts the shared summary listener on the preference and runs it once with
            // the stored value, so summaries are correct as soon as the screen opens. A listener
            // set later replaces this one, as happens for pref_study_duration_goal below.
            bindPreferenceSummaryToValue(findPreference("pref_study_duration_goal")!!)
            bindPreferenceSummaryToValue(findPreference("pref_storageLocation")!!)
            bindPreferenceSummaryToValue(findPreference("pref_serverMirrors")!!)
            bindPreferenceSummaryToValue(findPreference("pref_show_help")!!)
            bindPreferenceSummaryToValue(findPreference("pref_playerDefaultContent")!!)
            bindPreferenceSummaryToValue(findPreference("pref_player_text_size")!!)
            bindPreferenceSummaryToValue(findPreference("pref_player_line_space")!!)
            bindPreferenceSummaryToValue(findPreference("pref_playerTranslateVisualMode")!!)
            bindPreferenceSummaryToValue(findPreference("pref_defaultSpeedSelect")!!)
            bindPreferenceSummaryToValue(findPreference("pref_leitnerDefaultPronounciation")!!)
            bindPreferenceSummaryToValue(findPreference("pref_leitnerSentenceReader")!!)

            //preferences that requires additional init

            val studyGoal = findPreference("pref_study_duration_goal") as SeekBarPreference
            // Refreshes the info text live while dragging. Raw progress goes through
            // ConvertStudyGoalValue and is formatted with the app locale as "<number>
            // <minuteString>".
            studyGoal.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val studyGoalVal = SettingsManager.ConvertStudyGoalValue(progress)
                    studyGoal.setInfo(String.format(ZApplication.GetLocale(), "%d %s", studyGoalVal, minuteString))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            studyGoal.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    //if sum studyGoal is enabled, re calculate and save the value
                    if (SettingsManager.userPreferences.getBoolean("pref_sumStudyGoal", false))
                        // When summation is on, the new goal is broadcast at once, with 20 as the
                        // default passed along. The value adds the seek bar minimum to newValue,
                        // the same offset the summary listener uses: with min 5 and newValue 10,
                        // 15 is sent.
                        SettingsManager.BroadcastUserSettingChange("pref_study_duration_goal", 20, studyGoal.min + (newValue as Int))

                    // Returning true lets the seek bar store the new value.
                    return true
                }
            }

            val sumStudyGoal = findPreference("pref_sumStudyGoal") as CheckBoxPreference
            sumStudyGoal.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // The checkbox state is broadcast first. When it is turned on, the stored goal
                    // (default 20) follows, so that goal goes out after summation is already on.
                    SettingsManager.BroadcastUserSettingChange("pref_sumStudyGoal", false, newValue)
                    if (newValue as Boolean) {
                        //broadcast the current study goal value
                        SettingsManager.BroadcastUserSettingChange("pref_study_duration_goal", SettingsManager.userPreferences.getInt("pref_study_duration_goal", 20))
                    }

                    //show info alert dialog
                    val msgId = if (newValue) R.string.pref_study_duration_summation_warning_activation else R.string.pref_study_duration_summation_warning_deactivation
                    // The dialog is informational only. Its positive button just closes it, and
                    // the change is accepted whatever the user does, because true is returned
                    // right after show.
                    val dialog = MaterialDialog(activity as ZActivity)
                            .message(msgId)
                            .positiveButton(R.string.ok)
                    (activity as ZActivity).ConfigMaterialDialogComponents(dialog)
                    dialog.show()

                    return true
                }
            }

            val theme = findPreference("pref_appTheme")!!
            theme.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // The summary is set from the incoming value because pref_appTheme has no
                    // summary listener of its own. The null check covers a fragment that is no
                    // longer attached; recreate then applies the new theme.
                    setPrefSummary(preference!!, newValue!!)

                    if (activity != null)
                        activity!!.recreate()

                    return true
                }
            }
            val key = theme.key
            // This sets the initial theme summary from the stored value. setPrefSummary casts to
            // ListPreference, so pref_appTheme has to be one.
            val value = SettingsManager.userPreferences.getString(key, "")!!
            setPrefSummary(theme, value)


            //clicking on install google tts
            val ttsGoogle = findPreference("tts_engine_google")!!
            ttsGoogle.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    try {
                        // The market URI opens the store app. If no activity can handle it,
                        // ActivityNotFoundException falls back to the web page for the same
                        // listing; that second start is not guarded.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")))
                    }
                    catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")))
                    }
                    return true
                }
            }

            //terms and privacy policies
            val termsAndPolicies = findPreference("terms_and_policies")
            termsAndPolicies!!.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // Opens the terms URL from a string resource in a Custom Tab.
                    val intent = CustomTabsIntent.Builder().build()
                    // FLAG_ACTIVITY_NO_HISTORY keeps the terms page off the back stack after the user
                    // leaves it.
                    intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.launchUrl(context!!, Uri.parse(resources.getString(R.string.termsAndPoliciesUrl)))
                    return true
                }
            }

            //developer options
            if ("en" == ZApplication.CODE_TEST && SettingsManager.userPreferences.getBoolean("pref_developer_options", false)) {
                // These developer entries appear only when both the CODE_TEST comparison and the
                // stored pref_developer_options flag hold. The extra XML is appended to the screen
                // that is already built.
                addPreferencesFromResource(R.xml.settings_developer)
                val resSelectPref = findPreference("pref_devResSelect")!!
                resSelectPref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    // Choosing a resource deletes every top-level file in filesDir whose name
                    // starts with "c", then removes all databases and restarts. Directories are
                    // left alone, and subfolders are not searched.
                    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                        //delete files whose name starts with "c"
                        for (file in ZApplication.appContext.filesDir?.listFiles() ?: arrayOf()) {
                            if (file.isFile && file.name.startsWith("c"))
                                file.delete()
                        }
                        //remove all databases and restart
                        DatabaseManager.RemoveAllDatabasesAndRestart()
                        return true
                    }
                }
                // The summary shows the raw stored value, with "en" as the fallback when nothing
                // is stored.
                resSelectPref.summary = SettingsManager.userPreferences.getString(resSelectPref.key, "en")
            }

            //add troubleshoot for moving contents from v7.0.0
            val tsV7Migration = findPreference("troubleshoot_v7_0_0")!!
            tsV7Migration.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // The cast assumes the fragment is hosted by a ZActivity; both troubleshoot
                    // routines take the activity to show their progress dialog.
                    TS_v7_0_0(activity as ZActivity)
                    return true
                }
            }

            // move files from other apps
            // con: check en app installed and code (ir.zoom.en | ir.zbook.en)
            val tsMove = findPreference("troubleshoot_move_resource_from_other_apps")!!
            tsMove.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    TS_MoveFromOtherApps(activity as ZActivity)
                    return true
                }
            }
            // The move entry stays enabled only when the CODE_EN check passes, appNum is 1, and at
            // least one of the two source packages is installed. Because && binds tighter than ||,
            // the last line reads "neither package is installed".
            if ("en" != ZApplication.CODE_EN || ZApplication.appNum != 1
                    || !ZApplication.IsPackageExisted("ir.zoom.en") && !ZApplication.IsPackageExisted("ir.zbook.en"))
                tsMove.isEnabled = false

            // Called last, once every preference exists, so the strategy can work with rootKey
            // against the complete tree.
            ReplaceFragment.onCreatePreferences(this, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Converts 8dp to pixels for the list's top and bottom padding; at a density of 2.0
            // this gives 16px.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            listView.setPadding(0, padding, 0, padding)
            // Dividers come from a decoration with 8dp padding that skips the gaps between
            // categories. setDivider(null) removes the fragment's own divider so lines are not
            // drawn twice.
            val dividerDecoration = PreferenceDividerDecoration(context
                    ?: throw NullPointerException())
            dividerDecoration.paddingDp(listView.context, 8f)
            dividerDecoration.drawBetweenCategories(false)
            listView.addItemDecoration(dividerDecoration)
            setDivider(null)
            listView.isFocusable = false
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            /**
             * Shared by every bound preference, so it reads the companion fields rather than any
             * one fragment's arguments. It turns newValue into summary text according to the
             * preference type and returns true so the value is kept. newValue must not be null.
             */
            private val sBindPreferenceSummaryToValueListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                    val stringValue = newValue!!.toString()

                    if (preference is SeekBarPreference) {
                        // Set the summary to reflect the new value.
                        val value = preference.min + (newValue as Int)
                        val studyGoalVal = SettingsManager.ConvertStudyGoalValue(value)
                        preference.setInfo(String.format(ZApplication.GetLocale(), "%d %s", studyGoalVal, minuteString))
                    }
                    else if (preference is ColorPreference) {
                        val value = newValue as Int
                        // A color that matches no entry clears the summary instead of showing a
                        // name.
                        if (preference.findIndexOfValue(value) < 0) {
                            preference.summary = null
                        }
                        else {
                            preference.summary = preference.getNameForColor(value)
                        }
                    }
                    else if (preference is ListPreference) {
                        // For list preferences, look up the correct display value in
                        // the preference's 'entries' list.
                        val index = preference.findIndexOfValue(stringValue)
                        val entry = if (index >= 0)
                            preference.entries?.get(index).toString()
                        else
                            null
                        preference.summary = entry?.replace("\n", " ")
                    }
                    else if (preference is MultiSelectListPreference) {
                        // as <string-array> cant present in summery location, show string instead
                        //also start and end [ and ] removed
                        var startIndex = 0
                        var endIndex = stringValue.length - 1
                        var startDetected = false
                        while (startIndex <= endIndex) {
                            val startChar = if (startDetected) stringValue[endIndex] else stringValue[startIndex]
                            val matched = startChar <= ' '
                            if (!startDetected) {
                                if (!matched)
                                    startDetected = true
                                else
                                    startIndex++
                            }
                            else {
                                if (matched)
                                    endIndex--
                                else
                                    break
                            }
                        }
                        preference.summary = stringValue.subSequence(startIndex, endIndex + 1).toString().substring(1, stringValue.length - 1)
                    }
                    else {
                        // Any other preference type shows the raw string as its summary.
                        preference.summary = stringValue
                    }
                    return true
                }
            }

            /**
             * These live in the companion because the summary listener is static. Every fragment
             * instance shares them, and the last fragment to create its preferences sets their
             * values.
             */
            var sdCardAvailable: Boolean = false
            lateinit var minuteString: String

            /**
             * ARG_PREFERENCE_ROOT comes from the base fragment and supplies rootKey, which is null
             * for the top screen. The other two arguments are read back in onCreatePreferences2.
             */
            fun newInstance(rootKey: String?, minuteString: String, sdCardAvailable: Boolean): SettingsFragment {
                val settingsFragment = SettingsFragment()
                val args = Bundle()
                args.putString(ARG_PREFERENCE_ROOT, rootKey)
                args.putString("minuteString", minuteString)
                args.putBoolean("sdCardAvailable", sdCardAvailable)
                settingsFragment.arguments = args
                return settingsFragment
            }

            private fun bindPreferenceSummaryToValue(preference: Preference) {
                // Set the listener to watch for value changes.
                preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

                //also get preference value and set to listener
                val key = preference.key
                // The initial value is read to match what the listener expects for each type.
                // Multi-selects use their string set, empty if missing. Colors and seek bars use
                // their current value or progress. Everything else uses the stored string, with
                // line breaks turned into spaces and an empty string when nothing is stored.
                if (preference is MultiSelectListPreference)
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, SharedPreferencesCompat.getStringSet(SettingsManager.userPreferences, key, HashSet()))
                else if (preference is ColorPreference)
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preference.color)
                else if (preference is SeekBarPreference)
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preference.value)
                else if (preference is SeekBarDialogPreference)
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, preference.progress)
                else {
                    var value = SettingsManager.userPreferences.getString(key, "")!!
                    value = value.replace("\n".toRegex(), " ")
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value)
                }
            }

            /**
             * Assumes a ListPreference and shows the display entry that matches the value.
             */
            private fun setPrefSummary(preference: Preference, newValue: Any) {
                val stringValue = newValue.toString()

                val index = (preference as ListPreference).findIndexOfValue(stringValue)
                preference.summary = (preference.entries?.get(index)).toString()
            }
        }
    }

    companion object {

        /**
         * Used as the request code for the storage permission request; its result comes back to
         * onRequestPermissionsResult.
         */
        private const val MOVE_RESOURCE_FROM_OTHER_APP_REQUEST_CODE = 19

        /**
         * Moves loose files from the other two packages' contents folders, on device storage and
         * on the second storage directory if there is one, into numbered subfolders of this app's
         * contents folder. Files from the package paired with 2 go to folder "2", and those paired
         * with 3 go to folder "3".
         */
        fun TS_MoveFromOtherApps(act: ZActivity) {
            // Without write permission the move is not started; it starts again from
            // onRequestPermissionsResult once granted.
            if (ContextCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(act, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), MOVE_RESOURCE_FROM_OTHER_APP_REQUEST_CODE)
                return
            }

            act.ShowBackgroundTaskProgressDialog()

            // The handler is built on the calling thread before the worker starts, and every
            // progress message goes through it.
            val handler = ZActivity.Companion.WeakReferenceHandler(act.BackgroundTaskProgressHandler)
            act.SetAndStartBackgroundTask(Thread(Runnable {
                ELog.Log("moving files from other apps to zapp")
                val deviceInternalDir = File(FileManager.getDeviceExternalFilesDir(ZApplication.appContext, null), ResourceManager.DIR_CONTENTS)
                // The SD card destination is the contents folder under the second storage
                // directory, or null when there is only one directory.
                val sdCardDir = FileManager.getStorageDirectories(ZApplication.appContext).let { if (it.size > 1) File(it[1], ResourceManager.DIR_CONTENTS) else null }

                //find total num of files
                var totalFileNum = 0
                var processedFileNum = 0
                // This first pass only counts entries, so progress has a total. Each source folder
                // is the destination path with every "com.talvelio" replaced by the other package
                // name. A missing folder makes listFiles return null and counts as 0.
                for (package_ in arrayOf(Pair(2, "ir.zoom.en"), Pair(3, "ir.zbook.en")))
                    for (destDir in arrayOf(deviceInternalDir, sdCardDir))
                        if (destDir != null)
                            totalFileNum += File(destDir.absolutePath.replace("com.talvelio", package_.second)).listFiles()?.size ?: 0

                for (package_ in arrayOf(Pair(2, "ir.zoom.en"), Pair(3, "ir.zbook.en")))
                    for (destDir in arrayOf(deviceInternalDir, sdCardDir))
                        if (destDir != null) {
                            val contentsDir = File(destDir.absolutePath.replace("com.talvelio", package_.second))
                            val destResDir = File(destDir, package_.first.toString())
                            for (file in contentsDir.listFiles() ?: arrayOf()) {
                                //report progress
                                act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.PROGRESS, processedFileNum, totalFileNum)
                                if (file.isFile) {
                                    val destFile = File(destResDir, file.name)
                                    try {
                                        ELog.Log("moving resource from " + file.absolutePath + "   to " + destFile.absolutePath)
                                        // If a move throws, ERROR is reported and the loop carries
                                        // on with the next file.
                                        FileManager.MoveFile(file, destFile)
                                    }
                                    catch (e: Exception) {
                                        act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.ERROR)
                                        ELog.Log("*** resource moving from other apps failed ***")
                                        ELog.Log(EelException.GetErrorInfo(e))
                                    }

                                    // Interruption is checked only after each file, so cancelling
                                    // stops between files. Thread.interrupted also clears the
                                    // flag.
                                    if (Thread.interrupted()) {
                                        act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.INTERRUPTED)
                                        return@Runnable
                                    }
                                }
                                // Directories are counted too, so processedFileNum stays in step with
                                // totalFileNum even though only files are moved.
                                processedFileNum++
                            }
                        }
                act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.DONE)
            }))
        }

        /**
         * Reads an asset CSV that maps old relative paths to new ones and walks every entry under
         * each storage directory. Mapped files are moved into the contents folder, anything whose
         * path contains "thumbnail" is deleted, and empty top-level folders are removed.
         */
        private fun TS_v7_0_0(act: ZActivity) {
            act.ShowBackgroundTaskProgressDialog()

            val handler = ZActivity.Companion.WeakReferenceHandler(act.BackgroundTaskProgressHandler)
            act.SetAndStartBackgroundTask(Thread(Runnable {
                // Each line is split on commas and only the first two fields are used, trimmed.
                // Lines with fewer than two fields all become "NA" to "NA". toMap keeps the last
                // pair when a key repeats.
                val mappingsMap = act.assets.open("v7_0_0_files_map.csv").reader().readLines().map {
                    val split = it.split(",")
                    if (split.size < 2)
                        Pair("NA", "NA")
                    else
                        Pair(split[0].trim(), split[1].trim())
                }.toMap()

                for (storage in FileManager.getStorageDirectories(ZApplication.appContext)) {
                    val storageDir = File(storage)
                    // walk() goes top-down and includes the storage directory itself, whose
                    // relative path is empty. The list is built in full first so its size can
                    // serve as the progress total.
                    val allFiles = storageDir.walk().toList()
                    //process every file of the storage
                    for ((fIndex, file) in allFiles.withIndex()) {
                        act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.PROGRESS, fIndex, allFiles.size)
                        // Backslashes become forward slashes so the path has the same form as the
                        // keys read from the CSV.
                        val relativePath = file.relativeTo(storageDir).path.replace('\\', '/')

                        //move file
                        val newFilePath = mappingsMap[relativePath]
                        if (newFilePath != null) {
                            try {
                                ELog.Log("v7 migration moving $relativePath to $newFilePath")
                                // copyTo with overwrite true replaces an existing target and
                                // creates missing parent folders. The source is deleted only if
                                // the copy did not throw.
                                file.copyTo(File(File(storageDir, ResourceManager.DIR_CONTENTS), newFilePath), true)
                                file.delete()
                            }
                            catch (e: Exception) {
                                act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.ERROR)
                                ELog.Log("deleting v7 file fail with error " + file.name)
                                ELog.Log(EelException.GetErrorInfo(e))
                            }
                        }

                        //delete old thumbnails
                        if (relativePath.contains("thumbnail"))
                            // Matches "thumbnail" anywhere in the relative path, for files and
                            // folders alike. delete on a folder that is not empty returns false
                            // without an exception.
                            file.delete()

                        if (Thread.interrupted()) {
                            act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.INTERRUPTED)
                            return@Runnable
                        }
                    }

                    //delete empty dirs
                    for (directory in storageDir.listFiles() ?: arrayOf()) {
                        // Only direct children of the storage root are checked, one level deep. A
                        // child whose listFiles returns null is skipped.
                        if (directory.listFiles()?.isEmpty() == true) {
                            try {
                                directory.delete()
                            }
                            catch (e: Exception) {
                                ELog.Log("deleting v7 dir fail with error " + directory.name)
                                ELog.Log(EelException.GetErrorInfo(e))
                            }
                        }
                    }
                }
                // Sent once, after every storage directory has been processed.
                act.SendBackgroundTaskProgressMessage(handler, ZActivity.Companion.BackgroundTaskMessageType.DONE)
            }))
        }
    }
}
