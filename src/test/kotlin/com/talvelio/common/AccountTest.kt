/*
 * Robolectric tests of the account flows against TestKit's local server. They cover the launcher's
 * choice of next screen, signup, login and password reset through LoginActivity, logout, forced
 * and optional update notices, the contact form, crash reporting through EelException, and taking
 * over a sibling app's login. The server-side objects UserApi, VersionApi, ContactusApi and
 * ErrorApi are read to confirm what reached the server. Tests that change VersionApi.info put the
 * old value back in finally blocks so later tests see the original versions.
 */
package com.talvelio.common

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import apiserver.ContactusApi
import apiserver.ErrorApi
import apiserver.UserApi
import apiserver.VersionApi
import com.exception.EelException
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.util.ZApplication
import com.talvelio.zoom.LauncherActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads the current appPreferences.
     */
    private val prefs get() = SettingsManager.appPreferences

    @Before
    fun setUp() = TestKit.StartServer()

    private fun Launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    // the activity the launcher goes on to, once its start-up steps are done
    private fun NextOf(launcher: LauncherActivity): String {
        // The next activity starts asynchronously, so the test waits with peek, which leaves it in
        // place; nextStartedActivity then consumes it.
        TestKit.Await { shadowOf(launcher).peekNextStartedActivity() != null }
        return shadowOf(launcher).nextStartedActivity.component!!.className
    }

    private fun LoginActivity.Type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun LoginActivity.Click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Builds LoginActivity and passes its login view to LoginUI before use; the signup test uses
     * the activity without this call.
     */
    private fun LoginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply { LoginUI(findViewById(R.id.login)!!) }

    @Test
    fun launcherWithoutLoginOpensLogin() {
        assertEquals(2, ZApplication.appNum) // the application started (app_num of this app)
        assertEquals(LoginActivity::class.java.name, NextOf(Launch()))
    }

    @Test
    fun signupThenLoginThenReset() {
        // The nanoTime remainder gives each run a fresh name, so UserApi does not already hold the
        // account.
        val name = "u" + System.nanoTime() % 1000000000
        val mail = "$name@example.com"
        val signup = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        signup.Type(R.id.username, name)
        signup.Type(R.id.email, mail)
        signup.Type(R.id.reemail, mail)
        signup.Type(R.id.password, "secret1")
        signup.findViewById<RadioButton>(R.id.radioButtonNo)!!.isChecked = true
        signup.Click(R.id.signup)
        TestKit.Await { signup.isFinishing }
        assertEquals(name, UserApi.accounts[mail]!!.username)
        assertEquals(mail, UserAccountManager.GetUserInfo().email)

        // The stored login is cleared so that the login below starts from nothing.
        SettingsManager.ResetLogin()
        val login = LoginScreen()
        login.Type(R.id.email, mail)
        login.Type(R.id.password, "wrong1")
        login.Click(R.id.login)
        TestKit.Await { TestKit.Dialog() != null }
        assertTrue(TestKit.DialogTexts().any { "The password is wrong" in it })
        // A wrong password leaves no login data stored.
        assertFalse(UserAccountManager.LoginDataAvailable())
        TestKit.Dialog()!!.dismiss()
        login.Type(R.id.password, "secret1")
        login.Click(R.id.login)
        TestKit.Await { login.isFinishing }
        assertTrue(UserAccountManager.LoginDataAvailable())

        val reset = LoginScreen()
        reset.Type(R.id.email, mail)
        reset.Click(R.id.forget)
        TestKit.Await { TestKit.DialogTexts().any { "password reset" in it } }
        assertTrue(UserApi.resets.containsKey(mail))
    }

    @Test
    fun logoutWipesLoginAndRestarts() {
        // Writing these three keys directly is enough for LoginDataAvailable to report true.
        prefs.edit().putString("username", "a").putString("email", "a@example.com").putString("pwd", "secret1").commit()
        assertTrue(UserAccountManager.LoginDataAvailable())
        UserAccountManager.Logout()
        assertFalse(UserAccountManager.LoginDataAvailable())
        // Logout starts LauncherActivity again.
        assertEquals(LauncherActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun serverMinimumAboveAppForcesUpdate() {
        val minimum = VersionApi.info.getString("minimum")
        // Setting 99.0 raises the server's minimum above the app's version.
        VersionApi.info.put("minimum", "99.0")
        try {
            UserAccountManager.CheckNewVersionAvailability()
            // The test waits until the minimum is stored in preferences before the server value is
            // restored.
            TestKit.Await { prefs.getString("minimumVersion", "") == "99.0" }
        } finally {
            VersionApi.info.put("minimum", minimum)
        }
        val launcher = Launch()
        assertTrue(TestKit.DialogTexts().contains(launcher.getString(R.string.newVersionAvailableForcedUpdate)))
        // The forced-update dialog cannot be dismissed.
        assertFalse(shadowOf(TestKit.Dialog()!!).isCancelable)
    }

    @Test
    fun newerVersionIsAnnouncedByAppWideAlert() {
        // Login data is stored first, as for a signed-in user.
        prefs.edit().putString("username", "a").putString("email", "a@example.com").putString("pwd", "secret1").commit()
        val newest = VersionApi.info.getString("version")
        VersionApi.info.put("version", "99.0")
        try {
            val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
            TestKit.Await { TestKit.DialogTexts().contains(screen.getString(R.string.newVersionAvailable)) }
        } finally {
            VersionApi.info.put("version", newest)
        }
    }

    @Test
    fun contactMessageReachesServer() {
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        for ((id, text) in listOf(R.id.nameAndLastname to "Ann", R.id.email to "ann@example.com", R.id.subject to "Audio", R.id.message to "Lesson 3 stops"))
            screen.findViewById<EditText>(id)!!.setText(text)
        screen.findViewById<View>(R.id.send)!!.performClick()
        TestKit.Await { ContactusApi.messages.any { it.getString("message") == "Lesson 3 stops" } }
        // The sent message carries a log that contains the text Log file.
        assertTrue(ContactusApi.messages.last().getString("log").contains("Log file"))
    }

    @Test
    fun crashOfLastRunShowsErrorDialogAndReportsIt() {
        EelException.setLauncherClass(null) // else the handler restarts the app and ends the JVM
        val reports = ErrorApi.reports.size
        (Thread.getDefaultUncaughtExceptionHandler() as EelException).uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(prefs.getBoolean("uncaught_exception_occur", false))
        val launcher = Launch()
        assertTrue(TestKit.DialogTexts().contains(launcher.getString(R.string.errorOccurred)))
        // The report is sent after the launch, so the test waits for the count to grow.
        TestKit.Await { ErrorApi.reports.size > reports }
        assertEquals(BuildConfig.APPLICATION_ID, ErrorApi.reports.last().getString("appPackage"))
    }

    // a sibling app's settings provider, answering as SettingsManager.query does for its login
    class SiblingSettings : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with a single info row that holds the encrypted login JSON.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(arrayOf("info")).apply {
            addRow(arrayOf(ResourceManager.GetEncryptedString(JSONObject().put("version", 1).put("username", "sib")
                    .put("email", "sib@example.com").put("pwd", "secret1").toString())))
        }
        override fun getType(uri: Uri) = ""
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun loginOfSiblingAppIsTakenUpAtStart() {
        // Registers SiblingSettings as the sibling's provider; Sync then takes its login over.
        TestKit.InstallSibling(SiblingSettings::class.java, "zappsettings", "com.talvelio.sibling")
        SettingsManager.Sync()
        assertEquals("sib", UserAccountManager.GetUserInfo().username)
        // With a login present, the launcher goes on to MainActivity instead of LoginActivity.
        assertEquals("com.talvelio.zoom.MainActivity", NextOf(Launch()))
    }

    @Test
    fun loginButtonShowsItsPressedLook() {
        val button = LoginScreen().findViewById<View>(R.id.login)!!
        // current is the drawable for the present state, so pressing the button must swap it.
        val idle = button.background.current
        button.isPressed = true
        assertTrue(button.background.current !== idle)
    }

    @Test
    fun crashWithNoLauncherToRestartGoesOnToTheSystemHandler() {
        EelException.setLauncherClass(null)
        var handed: Throwable? = null
        val boom = IllegalStateException("boom")
        // With no launcher class set, the same throwable goes on to the wrapped handler.
        EelException(Thread.UncaughtExceptionHandler { _, e -> handed = e }).uncaughtException(Thread.currentThread(), boom)
        assertEquals(boom, handed)
    }

    @Test
    fun signupRefusedForItsNameShowsTheReason() {
        val signup = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Handle receives a refusal JSON whose reason maps a field to a list of messages, and the
        // dialog must show that message.
        signup.Handle(true, JSONObject().put("stat", false).put("reason", JSONObject().put("name", JSONArray().put("The name is too long"))).toString(), true, true)
        TestKit.Await { TestKit.DialogTexts().any { "The name is too long" in it } }
    }
}
