/*
 * Runs the app from its launcher intent under Robolectric as a scripted session instead of as an
 * assertion-based test. Follow builds each activity the app starts, keeping act as the front
 * screen and parent as the screen and intent that started it. Steps read from the steps property
 * fill in and press the log-in screen's controls through Login, Fill and Press. After each step, a
 * finished screen's result is handed to its parent, and Show prints the visible texts. A server
 * must be running before the launcher starts, and the final screen is drawn into a PNG.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.manage.UserAccountManager
import com.talvelio.zoom.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (not a test): mvn -B -o test -Dtest=StartApp [-Dsteps="..."]
 * Starts the stand-in server, launches LauncherActivity as Android would, follows the activities
 * the app starts and prints where the user lands. Steps, separated by ';', act as the user:
 * signup:name,email,password  login:email,password  reset:email  logout
 * The last screen is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720 x 1280 phone, the size the app scales its views for
class StartApp {
    /**
     * The screen the steps act on. It stays null until Follow builds the first activity.
     */
    private var act: Activity? = null
    // the activity that started act, and with which intent (to hand act's result back)
    private var parent: Pair<Activity, Intent>? = null

    /**
     * Walks a chain of starts: it builds the started activity, waits for it to start another,
     * finish or show a dialog, then takes the next started intent. The loop stops when nothing
     * else was started.
     */
    private fun Follow(from: Activity?, first: Intent?) {
        var caller = from
        var intent = first
        while (intent != null) {
            val cls = try {
                // The intent must name its component, since an implicit intent throws on the !!. A
                // class that cannot be loaded ends the walk, leaving act on the last screen built.
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("the app starts ${intent.component!!.className}, which is not in the build yet")
                return
            }
            val started = Robolectric.buildActivity(cls, intent).setup().get()
            // When the chain begins from null, as at launch or after logout, parent is cleared, so
            // no result is handed back past that point.
            parent = caller?.let { it to intent!! }
            act = started
            caller = started
            intent = try {
                // Await throws IllegalStateException after 3 seconds, and the catch turns that
                // into the end of the chain. nextStartedActivity consumes the intent, unlike the
                // peek in the condition.
                TestKit.Await(3000) { shadowOf(started).peekNextStartedActivity() != null || started.isFinishing || TestKit.Dialog() != null }
                shadowOf(started).nextStartedActivity
            } catch (e: IllegalStateException) {
                null
            }
        }
    }

    private fun Show(what: String) {
        val a = act ?: return
        println("== $what: ${a.javaClass.simpleName}${if (a.isFinishing) " (finished)" else ""}")
        // Newlines are flattened so each screen prints on one line. Only shown text views with
        // non-blank text appear.
        println("   screen: " + TestKit.Texts(a.window.decorView).joinToString(" | ") { it.trim().replace('\n', ' ') })
        TestKit.Dialog()?.let { println("   dialog: " + TestKit.DialogTexts().joinToString(" | ") { it.trim().replace('\n', ' ') }) }
    }

    /**
     * Every step except logout acts on the log-in screen, and this fails with a clear message when
     * another screen is in front.
     */
    private fun Login(): LoginActivity = act as? LoginActivity ?: throw IllegalStateException("not on the log-in screen")

    private fun Fill(vararg fields: Pair<Int, String>) = fields.forEach { Login().findViewById<EditText>(it.first)!!.setText(it.second) }

    /**
     * Waits for busy to clear, meaning the server round trip has ended. Await gives up after 15
     * seconds.
     */
    private fun Press(id: Int) {
        Login().findViewById<View>(id)!!.performClick()
        TestKit.Await { !Login().busy }
    }

    @Test
    fun start() {
        // Started before the launcher intent because the app contacts its API while starting.
        TestKit.StartServer()
        val app = RuntimeEnvironment.getApplication()
        Follow(null, Intent(app, LauncherActivity::class.java))
        Show("start")
        // Blank pieces are dropped, so an absent property or a trailing ';' runs no steps.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = step.substringBefore(':')
            // A step without ':' gets one empty argument. Missing arguments are not checked and
            // throw when indexed.
            val args = step.substringAfter(':', "").split(',').map { it.trim() }
            // A dialog left from the previous step is closed so that it neither covers the form
            // nor satisfies the dialog wait below.
            TestKit.Dialog()?.dismiss()
            when (name) {
                "signup" -> {
                    // The e-mail fills both the e-mail field and its confirmation field.
                    Fill(R.id.username to args[0], R.id.email to args[1], R.id.reemail to args[1], R.id.password to args[2])
                    Login().findViewById<RadioButton>(R.id.radioButtonNo)!!.isChecked = true
                    Press(R.id.signup)
                }
                "login", "reset" -> {
                    // When the reset button is not in the current layout, LoginUI is called with
                    // the log-in button first, so that the e-mail field and both buttons exist.
                    if (Login().findViewById<View?>(R.id.forget) == null)
                        Login().LoginUI(Login().findViewById(R.id.login)!!)
                    Fill(R.id.email to args[0])
                    if (name == "login") Fill(R.id.password to args[1])
                    Press(if (name == "login") R.id.login else R.id.forget)
                    // A failure or a confirmation shows a dialog, and a successful log-in finishes
                    // the screen. The wait ends on whichever comes first.
                    TestKit.Await { TestKit.Dialog() != null || Login().isFinishing }
                }
                "logout" -> {
                    UserAccountManager.Logout()
                    // Logging out starts an activity from the application, so the chain is
                    // followed from the application's started intents with no caller.
                    Follow(null, shadowOf(app).nextStartedActivity)
                }
                else -> throw IllegalArgumentException("unknown step $step")
            }
            // a finished screen hands its result back to the one that started it, which goes on
            val done = act!!
            // Only a finishing screen with a known starter is handled: the starter receives the
            // result, becomes the front screen, and its next start is followed.
            parent?.takeIf { done.isFinishing }?.let { (caller, intent) ->
                shadowOf(caller).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
                act = caller
                Follow(caller, shadowOf(caller).nextStartedActivity)
            }
            Show(step)
        }
        val view = act!!.window.decorView
        // A window that was never laid out has zero width, and a bitmap of that size cannot be
        // made, so the window is measured and laid out to 1080 by 1920.
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 1920)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target directory must already
        // exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }
}
