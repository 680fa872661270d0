/*
 * Shows a non-cancelable error dialog and posts an error report to the server, and can keep the
 * process alive until that report finishes. ShowError builds the dialog and at once calls
 * SendError. SendError's network callback, run through the shared handler, sets errorSendComplete.
 * KillOnComplete polls that flag on the same handler before killing the process. ShowError resets
 * the flag before each send, so an earlier report's completion cannot end the app early.
 */
package com.exception

import android.os.Handler
import android.os.Looper
import android.os.Process
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.manage.UserAccountManager
import com.talvelio.common.BuildConfig
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

object ErrorDialog {
    /**
     * Read by KillOnComplete and set by SendError's callback. It is false while the current report
     * is pending, and true once the send succeeds or 10 seconds after it fails.
     */
    @Volatile
    private var errorSendComplete = false

    /**
     * Chooses what the OK button does after onDismiss: EXIT_APP waits for the report and kills the
     * process, FINISH_ACT finishes the activity, and NOTHING takes no further step.
     */
    enum class OnEnd {
        EXIT_APP, FINISH_ACT, NOTHING
    }

    // Kills the process once the error report is sent, otherwise checks again every 500 ms
    internal fun KillOnComplete() {
        if (errorSendComplete) {
            Process.killProcess(Process.myPid())
            System.exit(0)
        } else
            handler?.postDelayed({ KillOnComplete() }, 500)
    }

    /**
     * Shared by ShowError, SendError and KillOnComplete, and bound to the thread that created it,
     * so the posted toasts and the polling run there.
     */
    private var handler: Handler? = null

    /**
     * The report is sent before the dialog shows, so it goes out whichever button is pressed. A
     * null message becomes empty and hides its view. A null exceptionInfo is sent as the text
     * "null". contactUsRequest is the request code for the contact screen.
     */
    fun ShowError(act: ZActivity, message: String? = null, exceptionInfo: String? = null, onEnd: OnEnd = OnEnd.NOTHING,
                  contactUsRequest: Int = 0, onDismiss: (() -> Unit)? = null) {
        var mMessage = message ?: ""
        var mExceptionInfo = exceptionInfo ?: "null"
        try {
            // Handler() throws on a thread without a Looper; the catch then keeps the previous
            // handler.
            handler = Handler()
        } catch (e: Exception) {
        }
        errorSendComplete = false
        SendError(mExceptionInfo, false)
        val dialog = MaterialDialog(act)
        dialog.cancelable(false)
        dialog.title(R.string.errorOccurred)
        val layout = LinearLayout(act)
        layout.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(20, 20, 20, 20)
        val messageView = TextView(act)
        messageView.text = mMessage
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ZApplication.appContext.resources.getDimension(R.dimen.text_size_m))
        messageView.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // An empty message hides its view; otherwise 20 px of bottom padding separates it from the
        // feedback text.
        mMessage.run { if (length == 0) messageView.visibility = View.GONE else messageView.setPadding(0, 0, 0, 20) }
        layout.addView(messageView)
        val feedbackTextView = TextView(act)
        feedbackTextView.setText(R.string.errorFeedback)
        feedbackTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ZApplication.appContext.resources.getDimension(R.dimen.text_size_m))
        feedbackTextView.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layout.addView(feedbackTextView)
        val progLayout = LinearLayout(act)
        progLayout.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        progLayout.orientation = LinearLayout.HORIZONTAL
        val pleaseWaitTextView = TextView(act)
        pleaseWaitTextView.setText(R.string.please_wait)
        pleaseWaitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ZApplication.appContext.resources.getDimension(R.dimen.text_size_m))
        pleaseWaitTextView.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        progLayout.addView(pleaseWaitTextView)
        val errorProgress = ProgressBar(act)
        errorProgress.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        progLayout.addView(errorProgress)
        // Stays hidden until OK is pressed in EXIT_APP mode, when it replaces the message and
        // feedback texts while the report finishes.
        progLayout.visibility = View.GONE
        layout.addView(progLayout)
        act.ScaleParams(layout, act.S_PADDING)
        act.ScaleParams(messageView, act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(feedbackTextView, act.S_PADDING or act.S_TEXT_SIZE)
        dialog.negativeButton(R.string.ok) {
            // onDismiss runs before the onEnd action, so it runs before the activity finishes or
            // the process is killed.
            onDismiss?.invoke()
            when (onEnd) {
                OnEnd.EXIT_APP -> {
                    messageView.visibility = View.GONE
                    feedbackTextView.visibility = View.GONE
                    progLayout.visibility = View.VISIBLE
                    KillOnComplete()
                }
                // The isFinishing check avoids calling finish again on an activity that is already
                // closing.
                OnEnd.FINISH_ACT -> if (!act.isFinishing)
                    act.finish()
                OnEnd.NOTHING -> {
                }
            }
        }
        // Only dialogs that keep the app running offer the report button, so the feedback text
        // shows only in EXIT_APP mode.
        if (onEnd != OnEnd.EXIT_APP) {
            feedbackTextView.visibility = View.GONE
            dialog.positiveButton(R.string.reportError) {
                // If the activity is already finishing, the contact screen is not started and
                // onDismiss runs instead.
                if (!act.isFinishing) {
                    val contactUsIntent = Intent(act, ContactUsActivity::class.java)
                    act.startActivityForResult(contactUsIntent, contactUsRequest)
                    if (onEnd == OnEnd.FINISH_ACT)
                        act.finish()
                } else
                    onDismiss?.invoke()
            }
        }
        dialog.customView(view = layout, scrollable = true)
        act.ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    fun SendError(exceptionInfo: String?, silentSending: Boolean = false) {
        val appName = ZApplication.appLocaleContext.resources.getString(R.string.app_name)
        val username = UserAccountManager.GetUserInfo().username
        val email = UserAccountManager.GetUserInfo().email
        // Off the main thread no handler is created. With no earlier handler, the result callback
        // then posts nothing: no toast appears and errorSendComplete stays as it was.
        if (handler == null)
            try {
                handler = if (Looper.myLooper() == Looper.getMainLooper()) Handler() else null
            } catch (e: Exception) {
            }
        // Posts a JSON body holding the build version code and name, the OS, the exception text,
        // the user name and email, the package id and the app name.
        NetworkIO("send error", "error.php", method = "POST",
                onCreateJson = {
                    JSONObject(mapOf("codeVer" to BuildConfig.VERSION_CODE, "version" to BuildConfig.VERSION_NAME,
                            "OS" to "android", "error" to exceptionInfo, "username" to username, "email" to email,
                            "appPackage" to BuildConfig.APPLICATION_ID, "appName" to appName))
                }, onFinish = { result: Boolean, _ ->
            handler?.post {
                // result is the success flag NetworkIO passes to onFinish; the toast runs on the
                // handler because it must be shown on the main thread.
                if (result) {
                    Toast.makeText(ZApplication.appContext, "Sending complete", Toast.LENGTH_LONG).show()
                    errorSendComplete = true
                } else {
                    Toast.makeText(ZApplication.appContext, "Sending failed", Toast.LENGTH_LONG).show()
                    // Stop waiting for the report 10 seconds after a failed send
                    handler!!.postDelayed({ errorSendComplete = true }, 10000)
                }
            }
        }).Start(true)
    }
}
