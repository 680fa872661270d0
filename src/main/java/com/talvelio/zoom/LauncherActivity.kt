/*
 * Decides where the app goes at startup. onCreate checks for a forced update or an earlier crash,
 * then CheckVersionUpgrades compares the stored APK version with the current one. When they
 * differ, a background thread runs upgrade steps and reports through a Handler to
 * VersionUpgraderHandler on the activity side, which calls Launch. Launch records the current
 * version, then opens the main screen or login. Login, restore and contact-us results return
 * through onActivityResult, which resumes or ends the flow.
 */
package com.talvelio.zoom

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ProgressBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.manage.UserAccountManager.VersionStat
import com.talvelio.common.BackupActivity
import com.talvelio.common.LoginActivity
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.VersionUtil
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File

import kotlin.concurrent.thread

class LauncherActivity : ZActivity(activityType = ZActivity.Companion.ActivityType.LAUNCHER) {
    /**
     * These codes must stay distinct, because onActivityResult routes each result by matching them
     * and finishes the activity on any other code.
     */
    private val LOGIN_REQUEST_CODE = 59
    private val RESTORE_REQUEST_CODE = 63
    private val CONTACT_US_REQUEST_CODE = 67

    /**
     * Set by an ERROR message and read when DONE arrives, so it must be set before DONE is
     * handled.
     */
    var errorOccured = false
    var progress: ProgressBar? = null
    var progressContentSet = false

    enum class MessageType {
        DONE, PROGRESS, ERROR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EelException.setLauncherClass(LauncherActivity::class.java)
        // An EXIT extra ends the activity at once, before any logging or version checks.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish()
            return
        }
        ELog.Log("app code:en")
        ELog.Log("app flavor:main")
        ELog.Log("apk version:" + ZApplication.apkVersion)
        ELog.Log("SDK: " + Build.VERSION.SDK_INT)
        ELog.Log("Release: " + Build.VERSION.RELEASE)

        var result = UserAccountManager.CheckMinimumVersionViolation()
        val stat: VersionStat = result.first
        val versionMessage: String = result.second

        // With the minimum version violated, only the update dialog and the new-version check run;
        // the normal launch path is not entered here.
        if (stat == VersionStat.MINIMUM_VIOLATED) {
            ShowAppUpdateDialog(true, versionMessage)
            UserAccountManager.CheckNewVersionAvailability()
        } else {
            if (SettingsManager.appPreferences.getBoolean("uncaught_exception_occur", false)) {
                try {
                    // The callback clears the crash flag before continuing, so the error dialog
                    // does not appear again on the next start.
                    ErrorDialog.ShowError(this, contactUsRequest = CONTACT_US_REQUEST_CODE) {
                        SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", false).commit()
                        CheckVersionUpgrades()
                    }
                } catch (e: Exception) {
                    ELog.Log("*** show uncaught error dialog failed ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    ErrorDialog.SendError(EelException.GetErrorInfo(e), true)
                    // If the dialog cannot be shown, the error is sent and the upgrade check is
                    // skipped in favour of a direct launch.
                    Launch()
                }

            } else
                CheckVersionUpgrades()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == ZActivity.RESULT_OK)
                Launch()
            else if (resultCode == ZActivity.RESULT_PENDING)
                // A pending login result opens the backup screen in restore-only mode instead of
                // the main screen.
                LaunchBackupManager()
            else
                finish();
        } else if (requestCode == RESTORE_REQUEST_CODE) {
            // Any result from the restore screen, successful or not, continues to Launch.
            Launch()
        } else if (requestCode == CONTACT_US_REQUEST_CODE) {
            Launch()
            SettingsManager.appPreferences.edit().putBoolean("uncaught_exception_occur", false).commit()
        } else
            finish();
    }

    private fun CheckVersionUpgrades() {
        val cur = ZApplication.apkVersion
        var pre = SettingsManager.appPreferences.getString("preApkVersion", "")

        // Example: with nothing stored, pre becomes "7.0.20", so any other current version starts
        // the upgrader.
        if (pre == "")
            pre = "7.0.20"//assumed when no version is stored

        if (cur != pre)
            if (pre!!.length != 0)
                VersionChangeUpgrader(ZActivity.Companion.WeakReferenceHandler(VersionUpgraderHandler), cur, pre)
            else
                Launch()
        else
            Launch()
    }

    fun Launch() {
        // Storing the current version first means the next start sees cur equal to pre and skips
        // the upgrader.
        SettingsManager.appPreferences.edit().putString("preApkVersion", ZApplication.apkVersion).commit()

        if (UserAccountManager.LoginDataAvailable()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else
            startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST_CODE)
    }

    private fun LaunchBackupManager() {
        val intent = Intent(this, BackupActivity::class.java)
        intent.putExtra("onlyRestore", true)
        startActivityForResult(intent, RESTORE_REQUEST_CODE)
    }

    /**
     * Messages are told apart by comparing what with MessageType ordinals, matching how
     * SendMessage encodes them.
     */
    private val VersionUpgraderHandler: (Message?) -> Unit = { msg ->
        if (msg != null) {
            if (msg.what == MessageType.DONE.ordinal) {
                if (errorOccured)
                    MaterialDialog(this)
                            .message(R.string.updateError)
                            .positiveButton(R.string.ok)
                            .let { dialog ->
                                dialog.onDismiss { this@LauncherActivity.Launch() }
                                ConfigMaterialDialogComponents(dialog)
                                dialog.show()
                            }
                else
                    Launch()
            } else if (msg.what == MessageType.ERROR.ordinal) {
                errorOccured = true
            } else if (msg.what == MessageType.PROGRESS.ordinal) {
                // The progress layout is inflated only while progressContentSet is false,
                // replacing whatever content was set before.
                if (!progressContentSet) {
                    setContentView(R.layout.launcher_progress_activity)
                    (findViewById<TextView>(R.id.title)).setText(R.string.updating)
                    progress = findViewById<ProgressBar>(R.id.progress)
                    ScaleParams(R.id.title, S_TEXT_SIZE)
                }
                if (progress != null)
                    // arg2 is the maximum and arg1 the current value; for example arg1 3 and arg2
                    // 10 shows 3 of 10.
                    progress!!.max = msg.arg2
                if (progress != null)
                    progress!!.progress = msg.arg1
            }
        }
    }

    private fun SendMessage(handler: Handler, type: MessageType, arg1: Int = 1, arg2: Int = 1) {
        val msg = Message()
        // The enum ordinal travels in what, so reordering MessageType entries changes the codes
        // both sides use.
        msg.what = type.ordinal
        msg.arg1 = arg1
        msg.arg2 = arg2
        handler.sendMessage(msg)
    }

    private fun VersionChangeUpgrader(handler: Handler, cur: String, pre: String) {
        // File work runs off the main thread; results reach the UI only through the handler.
        thread(start = true) {

            //forcing a new update check for old versions
            if (VersionUtil.VersionCompare(pre, "7.1.0") < 0) {
                SettingsManager.appPreferences.edit().putInt("last_check_for_update", 0).commit()
            }

            //removing old fetch_data directory
            if (VersionUtil.VersionCompare(pre, "7.1.1") < 0) {
                val baseAdd = ZApplication.appContext.filesDir
                // The path is built under the app's internal files directory, not external
                // storage.
                val fetchAdd = baseAdd.absoluteFile.toString() + "/_fetchData/temp"
                val fetchFile = File(fetchAdd)
                if (fetchFile.exists()) {
                    ELog.Log("removing fetch directory")
                    FileManager.deleteRecursive(fetchFile)
                }
            }

            // DONE is sent after every step, and its handler then launches or shows the update
            // error dialog.
            SendMessage(handler, MessageType.DONE)
        }
    }
}
