/*
 * Runs the sign-up and login screens in one activity by swapping layouts with setContentView, and
 * uses the signup flag to know which one is showing. Login, Signup and Reset each check the typed
 * fields and then call UserAccountManager. The login and signup replies are decoded as UTF-8 and
 * passed to Handle. Handle parses the JSON, places error messages on the fields or in a dialog,
 * saves the account to preferences and finishes with a result code. Login and Signup must look up
 * the TextInputLayout fields before Handle runs, because Handle uses them with !!.
 */
package com.talvelio.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.exception.ELog
import com.exception.EelException
import com.google.android.material.textfield.TextInputLayout
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : ZActivity (ZActivity.ToolbarStat.HIDE_TOOLBAR) {
    /**
     * True while the sign-up layout is showing. onBackPressed reads it to choose between leaving
     * the activity and going back to the sign-up layout.
     */
    internal var signup = true
    /**
     * Set to true when a login or signup request starts and cleared at the top of Handle. While it
     * is true, back press leaves the activity instead of swapping layouts.
     */
    internal var busy = false
    /**
     * The accent colour, read in InitSignup and used again by LoginUI to tint its button. It is 0
     * until InitSignup has run, which onCreate ensures.
     */
    internal var color = 0
    /**
     * The last values read from the fields. pwd is what gets saved to preferences on success, and
     * username and email are logged when a reply cannot be parsed.
     */
    var username = ""
    var email = ""
    var pwd = ""
    /**
     * These fields are filled lazily by Login, Signup and Reset, not in onCreate. Any path that
     * reaches Handle in signup mode must have set them first.
     */
    private var usernameLayout: TextInputLayout?=null
    private var nameLayout: TextInputLayout?=null
    private var emailLayout: TextInputLayout?=null
    private var passwordLayout: TextInputLayout?=null
    /**
     * Counts replies that failed to parse and successful replies that lacked username or email. It
     * is never reset, and once it reaches 2 Handle shows the send-log button.
     */
    private var loginUnknownFailCount = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.auth_signup_activity)
        // Keeps the keyboard closed when the screen first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        InitSignup ()
    }

    /**
     * Tints both buttons with the accent colour, shows the app version and scales the sign-up
     * views. The S_ flags are OR-ed together, so one call can scale several attributes of a view.
     */
    fun InitSignup  (){
        color = GetThemeColor(R.attr.colorAccent)

        val loginB = findViewById<Button>(R.id.login)
        CustomDrawable.SetButtonDrawable(this,loginB, color, color)

        val signupB = findViewById<Button>(R.id.signup)
        CustomDrawable.SetButtonDrawable(this,signupB, color, color)

        val version = findViewById<TextView>(R.id.version)
        version.text= ZApplication.apkVersion

        /************ Scale Params ************/
        ScaleParams(R.id.root, S_PADDING)

        ScaleParams(R.id.logo, S_HEIGHT)

        ScaleParams(R.id.username, S_TEXT_SIZE)
        ScaleParams(R.id.usernameLayout, S_MARGIN or S_TEXT_SIZE)

        ScaleParams(R.id.email, S_TEXT_SIZE)
        ScaleParams(R.id.emailLayout, S_MARGIN or S_TEXT_SIZE)

        ScaleParams(R.id.reemail, S_TEXT_SIZE)
        ScaleParams(R.id.reemailLayout, S_MARGIN or S_TEXT_SIZE)

        ScaleParams(R.id.password, S_TEXT_SIZE)
        ScaleParams(R.id.passwordLayout, S_MARGIN or S_TEXT_SIZE)

        ScaleParams(R.id.subsBar, S_PADDING or S_MARGIN)
        ScaleParams(R.id.subscribe, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.radioButtonNo, S_TEXT_SIZE)
        ScaleParams(R.id.radioButtonYes, S_TEXT_SIZE)
        ScaleParams(R.id.subscribeDesc, S_PADDING or S_TEXT_SIZE)

        ScaleParams(R.id.signup, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.login, S_TEXT_SIZE)

        ScaleParams(R.id.sendLog, S_TEXT_SIZE or S_SIZE or S_MARGIN)
        ScaleParams(R.id.version, S_TEXT_SIZE or S_PADDING)

    }



    /**
     * Hides the keyboard, reads the trimmed email and password, and stops if either is empty.
     * Unlike Signup and Reset, it does not check the email format. The two-argument Handle means
     * server field errors end up in the dialog list rather than on the fields.
     */
    fun Login (v:View) {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        val emailET = findViewById<EditText>(R.id.email)
        email = emailET.text.toString().trim()

        val pwdET = findViewById<EditText>(R.id.password)
        pwd = pwdET.text.toString().trim()

        emailLayout = findViewById<TextInputLayout>(R.id.emailLayout)
        passwordLayout = findViewById<TextInputLayout>(R.id.passwordLayout)
        // Errors from an earlier attempt are cleared first, so a field that is now filled does not
        // keep its old message.
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.error = null
        passwordLayout!!.isErrorEnabled = false
        // Both checks run before returning, so an empty email and an empty password can both show
        // their errors at once.
        var emptyField = false

        if (email .isEmpty()) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.empty_field)
        }

        if (pwd .isEmpty()) {
            emptyField = true
            passwordLayout!!.isErrorEnabled = true
            passwordLayout!!.error = resources.getString(R.string.empty_field)

        }

        if (emptyField) return

        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        busy = true

        // The raw reply bytes are decoded as UTF-8 before parsing. Handle clears busy and hides
        // the progress view.
        UserAccountManager.LoginAPI(email, pwd) {
            success: Boolean, res: ByteArray ->
            this.Handle(success, res.toString(Charsets.UTF_8))
        }
    }



    /**
     * Checks the email (empty first, then format) and asks the server for a password reset. This
     * path shows no progress view and does not set busy.
     */
    fun Reset (v:View) {

        val emailET = findViewById<EditText>(R.id.email)
        email = emailET.text.toString().trim()

        emailLayout = findViewById<TextInputLayout>(R.id.emailLayout)
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false

        var emptyField = false

        if (email .isEmpty()) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.empty_field)
        } else if (!isValidEmail(email)) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.invalide_email)
        }

        if (emptyField) return

        // On success, the reply's reason string is shown as is. A reply that is not JSON, or has
        // no reason, falls into the catch and shows the bad-response message.
        UserAccountManager.ResetPasswordAPI(email) { success: Boolean, res: ByteArray ->
            if (!success)
                ShowDialog(resources.getString(R.string.server_unreachable))
            else try {
                val resStr = res.toString(Charsets.UTF_8)
                val json = JSONObject(resStr)
                ShowDialog(json.getString("reason"))
            } catch (e: Exception) {
                ShowDialog(resources.getString(R.string.serverBadResponse))
            }
        }
    }



    /**
     * Sign-up flow: a subscription choice is required, then every field is checked, then the
     * request is sent.
     */
    fun Signup (v:View) {

        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)

        var usernameET = findViewById<EditText>(R.id.username)
        username = usernameET.text.toString().trim()

        val emailET = findViewById<EditText>(R.id.email)
        email = emailET.text.toString().trim()

        val pwdET = findViewById<EditText>(R.id.password)
        pwd = pwdET.text.toString().trim()

        val reemailET = findViewById<EditText>(R.id.reemail)
        val reemail = reemailET.text.toString().trim()

        val selectedId = radioGroup. checkedRadioButtonId

        // -1 is the value RadioGroup returns when no button is checked. This check returns before
        // any field errors are cleared, so messages from an earlier attempt stay on screen.
        if (selectedId == -1){
            val message = resources.getString (R.string.empty_radio)
            ShowDialog(message)
            return
        }

        usernameLayout = findViewById<TextInputLayout>(R.id.usernameLayout)
        emailLayout = findViewById<TextInputLayout>(R.id.emailLayout)
        passwordLayout = findViewById<TextInputLayout>(R.id.passwordLayout)
        var reemailLayout = findViewById<TextInputLayout>(R.id.reemailLayout)
        usernameLayout!!.error = null
        usernameLayout!!.isErrorEnabled = false
        emailLayout!!.error = null
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.error = null
        passwordLayout!!.isErrorEnabled = false
        reemailLayout.error = null
        reemailLayout.isErrorEnabled = false

        var emptyField = false

        if (username .isEmpty()) {
            emptyField = true
            usernameLayout!!.isErrorEnabled = true
            usernameLayout!!.error = resources.getString(R.string.empty_field)
        }

        if (email .isEmpty()) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.empty_field)
        } else if (!isValidEmail(email)) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.invalide_email)
        } else if (!email.equals (reemail, true)) {
            emptyField = true
            emailLayout!!.isErrorEnabled = true
            emailLayout!!.error = resources.getString(R.string.unequal_email)
            reemailLayout.isErrorEnabled = true
            reemailLayout.error = resources.getString(R.string.unequal_email)
        }

        if (pwd .isEmpty()) {
            emptyField = true
            passwordLayout!!.isErrorEnabled = true
            passwordLayout!!.error = resources.getString(R.string.empty_field)

        }

        if (emptyField) return
        // subscribe is true only when the Yes button is the one checked.
        val subscribe = selectedId ==  R.id.radioButtonYes

        // Sends the request from one place, whether or not the www prompt below is shown. The
        // username is passed for both of the first two arguments. Handle runs in signup mode so
        // server errors appear on the fields.
        fun Continue () {
            findViewById<View>(R.id.progress).visibility = View.VISIBLE
            busy = true
            UserAccountManager.SignupAPI(username, username, email, pwd, subscribe) {
                success: Boolean, res: ByteArray ->
                Handle(success, res.toString(Charsets.UTF_8), subscribe, true)
            }
        }

        if (email.toLowerCase().startsWith ("www")) {
            val dialog = MaterialDialog(this)
                .message(R.string.invalide_email_www)
                .positiveButton(R.string.yes) {
                    Continue ()
                }
                .negativeButton(R.string.no)
            ConfigMaterialDialogComponents(dialog)
            dialog.show()
        } else
            Continue ()
    }



    /**
     * Writes a marker line to ELog, then opens ContactUsActivity.
     */
    fun SendLog (v:View) {
        ELog.Log("********* Error reporting of login *********")
        val intent = Intent(this, ContactUsActivity::class.java)
        startActivity(intent)
    }




    /**
     * Returns false for an empty string. Otherwise the whole string must match Android's
     * EMAIL_ADDRESS pattern.
     */
    fun isValidEmail(email: String): Boolean {
        return if (TextUtils.isEmpty(email)) {
            false
        } else Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }



    /**
     * Joins the array entries with newlines and adds no newline before the first. ["a","b"] gives
     * "a\nb", and an empty array gives "".
     */
    private fun ConcatMsgList (array: JSONArray): String {
        var  list = ""
        for (i in 0 until array.length())
            list += (if (i == 0) "" else "\n") + array.getString (i)
        return list
    }



    /**
     * The login path: no subscription and not signup mode, so every server message goes into the
     * dialog list.
     */
    private fun Handle(success: Boolean, resBody: String) {
        Handle (success, resBody, false, false)
    }



    internal fun Handle(success: Boolean, resBody: String, subscribed: Boolean, signupMode: Boolean) {

        // busy is cleared before the isFinishing check, so back press is never left blocked by a
        // finished request.
        busy = false
        if (isFinishing) {
            ELog.Log("login error 1")
            return
        }
        findViewById<View>(R.id.progress).visibility = View.GONE

        if (!success) {
            ELog.Log("login error 2")
            ShowDialog(resources.getString(R.string.server_unreachable))
            return
        }

        // If parsing throws partway, processing still continues below with whatever stat and list
        // hold at that point.
        var resUsername = ""
        var resEmail: String? = null
        var backup = false
        var appModes = ""
        var list = ""
        var stat = false
        try {
            val json = JSONObject(resBody)
            stat = json.getBoolean("stat")
            // stat is assigned before the user fields are read. If "username" is missing,
            // getString throws while stat is already true and resUsername is "". That leads to the
            // empty-data branch below, not the failure dialog.
            if (stat) {
                resUsername = json.getString("username")
                resEmail = json.getString("email")
                // has_backup and app_modes are optional. app_modes is kept as its JSON text so it
                // can be stored as a string.
                backup = if (json.has("has_backup")) json.getBoolean("has_backup") else false
                appModes = if (json.has("app_modes")) json.getJSONObject("app_modes").toString() else ""
            }

            // reason maps each key to an array of messages. Each known key is removed once it is
            // handled, so the loop at the end only sees keys left over.
            val reasons  = if (json.has("reason"))   json.getJSONObject("reason")  else JSONObject()
            ELog.Log("reasons: $reasons")
            // General messages start the list, and each later section is added with a leading
            // "\n". In login mode, {"username":["taken"]} with no general entry gives "\n" + the
            // username label + ":\n" + "taken".
            if (reasons.has ("general")) {
                val msgs = reasons.getJSONArray ("general")
                list = ConcatMsgList (msgs)
                reasons.remove ("general")
            }
            if (reasons.has ("username")) {
                val msgs = reasons.getJSONArray  ("username")
                val msg = ConcatMsgList (msgs)
                reasons.remove ("username")
                if (!TextUtils.isEmpty(msg))
                    // In signup mode the message goes on the field itself. Otherwise it is added
                    // to the dialog text under the field's label.
                    if (signupMode) {
                        usernameLayout!!.isErrorEnabled = true
                        usernameLayout!!.error = msg
                    } else
                        list += "\n" + resources.getString (R.string.username) + ":\n" + msg
            }

            if (reasons.has ("name")) {
                val msgs = reasons.getJSONArray  ("name")
                val msg = ConcatMsgList (msgs)
                reasons.remove ("name")
                if (!TextUtils.isEmpty(msg))
                    // nameLayout is checked for null, so without it the name messages go into the
                    // list even in signup mode.
                    if (signupMode && nameLayout != null) {
                        nameLayout!!.isErrorEnabled = true
                        nameLayout!!.error = msg
                    } else
                        list += "\n" + resources.getString (R.string.name) + ":\n" + msg
            }

            if (reasons.has ("email")) {
                val msgs = reasons.getJSONArray  ("email")
                val msg = ConcatMsgList (msgs)
                reasons.remove ("email")
                if (!TextUtils.isEmpty(msg))
                    if (signupMode) {
                        emailLayout!!.isErrorEnabled = true
                        emailLayout!!.error = msg
                    } else
                        list += "\n" + resources.getString (R.string.email) + ":\n" + msg
            }
            if (reasons.has ("password")) {
                val msgs = reasons.getJSONArray  ("password")
                val msg = ConcatMsgList (msgs)
                reasons.remove ("password")
                if (!TextUtils.isEmpty(msg))
                    if (signupMode) {
                        passwordLayout!!.isErrorEnabled = true
                        passwordLayout!!.error = msg
                    } else
                        list += "\n" + resources.getString (R.string.password) + ":\n" + msg
            }

            // Leftover keys are added without a label. Each must hold an array, otherwise
            // getJSONArray throws into the catch.
            for (key in reasons.keys())
                list += "\n" + ConcatMsgList (reasons.getJSONArray(key))

        } catch (e: JSONException) {
            // Logs the mode, the username and email currently held in the fields, the raw reply
            // and the exception details.
            loginUnknownFailCount++
            ELog.Log("*** error in handle user manager ****")
            ELog.Log("mode: ${if (signupMode) "signup" else "login"}user: $username  email:$email")
            ELog.Log(resBody)
            ELog.Log(EelException.GetErrorInfo(e))
        }
        // On failure, a dialog appears only if some messages went into the list. Errors already
        // placed on the fields need no dialog.
        if (!stat) {
            if (!TextUtils.isEmpty(list)) {
                ELog.Log("login error 4")
                ShowDialog(list)
            }
        } else {
            // A success reply that lacks either value is counted and logged, and the user sees
            // nothing.
            if (TextUtils.isEmpty(resEmail) || TextUtils.isEmpty(resUsername)) {
                loginUnknownFailCount++
                ELog.Log("login error 3")
                ELog.Log("*** error in handle user manager empty data on response ****")
                ELog.Log(resBody)
                ELog.Log("resemail: $resEmail resUsername: $resUsername")
            } else {
                // Each value is committed at once in its own edit. pwd is the trimmed password
                // typed on this screen, not a value from the reply.
                SettingsManager.appPreferences.edit().putString("username", resUsername).commit()
                SettingsManager.appPreferences.edit().putString("email", resEmail).commit()
                SettingsManager.appPreferences.edit().putString("pwd", pwd).commit()
                SettingsManager.appPreferences.edit().putString("appModes", appModes).commit()

                // RESULT_OK is set before any dialog, so every finish below returns OK unless the
                // restore answer replaces it with RESULT_PENDING.
                setResult(ZActivity.RESULT_OK, Intent())

                // Chooses how to leave. A subscribed sign-up first shows a confirmation and
                // finishes when it is dismissed. Any other sign-up finishes at once. A login with
                // a server backup and no friend apps asks whether to restore. Everything else
                // finishes directly.
                fun Continue () {
                    if (subscribed) {
                        val dialog = MaterialDialog(this)
                            .message(R.string.subscribe_done)
                            .positiveButton(R.string.ok)
                        dialog.onDismiss { if (!isFinishing) finish() }
                        ConfigMaterialDialogComponents(dialog)
                        dialog.show()
                    } else if (signupMode)
                        finish()
                    else if (backup && DatabaseManager.GetFriendApps().isEmpty()) {
                        val myIcon = VectorDrawableCompat.create(resources, R.drawable.warning, theme)!!
                        val dialog = MaterialDialog(this)
                            .title(R.string.notice)
                            .icon(null, myIcon)
                            .message(R.string.want_to_restore)
                            .positiveButton(R.string.yes)
                            {
                                // isFinishing is checked in each button so a late callback does
                                // not finish the activity twice.
                                if (!isFinishing) {
                                    setResult(ZActivity.RESULT_PENDING, Intent())
                                    finish()
                                }
                            }
                            .negativeButton(R.string.no)
                            {
                                if (!isFinishing)
                                    finish()
                            }
                        ConfigMaterialDialogComponents(dialog)
                        dialog.show()
                        return
                    } else
                        finish()
                }

                // Messages sent with a successful reply are shown first. Continue runs only from
                // that dialog's OK button.
                if (!TextUtils.isEmpty(list)) {
                    ELog.Log("login error 5")
                    ShowDialog(list) {
                        Continue()
                    }
                } else
                    Continue()
            }
        }

        // After the second unknown failure, the send-log button appears in place of the logo.
        if (loginUnknownFailCount >= 2) {
            findViewById<View>(R.id.sendLog).visibility = View.VISIBLE
            findViewById<View>(R.id.logo).visibility = View.INVISIBLE
        }
    }



    /**
     * Shows msg in a scrollable TextView, with web URLs made clickable through Linkify and
     * LinkMovementMethod. dismiss runs only when OK is pressed, and nothing is shown if the
     * activity is finishing.
     */
    fun ShowDialog (msg:String, dismiss: (()->Unit)?=null) {
        if (isFinishing) return
        val tv = TextView(this)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension (R.dimen.text_size_l))
        val s = SpannableString (msg)
        Linkify.addLinks(s, Linkify.WEB_URLS)
        tv.text = s
        tv.movementMethod = LinkMovementMethod.getInstance()
        ScaleParams(tv, S_TEXT_SIZE)

        val dialog = MaterialDialog(this)
            .positiveButton(R.string.ok) { if (dismiss != null) dismiss () }
        dialog.customView (view = tv, scrollable = true)
        ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    fun ShowDialog (msg:String) = ShowDialog(msg, null)

    /**
     * From the login layout (and not busy), back press rebuilds the sign-up layout instead of
     * leaving, and anything typed on the login screen is lost. The cached layout fields are looked
     * up again by the next Login or Signup call.
     */
    override fun onBackPressed() {
        if (signup || busy)
            super.onBackPressed()
        else {
            ELog.Log("signup ui")
            signup = true
            setContentView(R.layout.auth_signup_activity)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            InitSignup ()
        }
    }

    /**
     * Switches to the login layout and tints its button with the colour InitSignup saved. It
     * scales only the views this layout has, and the root gets a margin rather than padding.
     */
    fun LoginUI (v:View) {
        ELog.Log("login ui")
        signup = false
        setContentView(R.layout.auth_login_activity)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val loginB = findViewById<Button>(R.id.login)
        CustomDrawable.SetButtonDrawable(this, loginB, color, color)

        val version = findViewById<TextView>(R.id.version)
        version.text = ZApplication.apkVersion

        /************ Scale Params ************/
        ScaleParams(R.id.root, S_MARGIN)

        ScaleParams(R.id.logo, S_HEIGHT)

        ScaleParams(R.id.email, S_TEXT_SIZE)
        ScaleParams(R.id.emailLayout, S_PADDING or S_TEXT_SIZE)

        ScaleParams(R.id.password, S_TEXT_SIZE)
        ScaleParams(R.id.passwordLayout, S_PADDING or S_TEXT_SIZE)

        ScaleParams(R.id.login, S_TEXT_SIZE)
        ScaleParams(R.id.forget, S_TEXT_SIZE)

        ScaleParams(R.id.sendLog, S_TEXT_SIZE or S_SIZE or S_MARGIN)
        ScaleParams(R.id.version, S_TEXT_SIZE or S_PADDING)
    }

}
