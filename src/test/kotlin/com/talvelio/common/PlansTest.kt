/*
 * Exercises plans, backup and restore, the inbox, the contact form, the FAQ and archive unpacking
 * through the app's screens against the local test server. setUp starts the server and signs one
 * fixed address in before every test, so all tests act as that account. Await advances the main
 * looper 50 ms before each check so that lists and view pagers lay out. Idle submits a no-op
 * database job, blocks until it completes, then drains the main looper so replies posted by
 * earlier jobs are handled.
 */
package com.talvelio.common

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import apiserver.ApiServer
import apiserver.BackupApi
import apiserver.ContactusApi
import apiserver.PurchaseApi
import apiserver.UserApi
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.database.WPData
import com.database.WPId
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.zoom.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.text.DateFormat
import java.time.Duration
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Plans, backup and restore, inbox, contact us and the FAQ (jobs 28-32), as a user drives them
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    /**
     * The address setUp signs in; the same string is the key for PurchaseApi.Grant and for
     * UserApi.accounts.
     */
    private val mail = "pat@example.com"

    @Before
    fun setUp() {
        TestKit.StartServer()
        TestKit.SignIn(mail)
    }

    // as TestKit.Await, letting the clock run so that lists and pagers lay out their rows
    private fun Await(cond: () -> Boolean) = TestKit.Await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    private fun Texts(v: View) = TestKit.Texts(v)

    // every queued database job has run
    private fun Idle() {
        // get blocks the test thread until this empty job has finished.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        // Handlers that the finished jobs posted to the main thread then run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plansShowTheirPricesAndOpenTheOrderPage() {
        // The features plan is granted first, so it is the active one and the Basic page offers a
        // change instead of a purchase.
        PurchaseApi.Grant(mail, "features", 40)
        val plans = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        val pager = plans.findViewById<ViewPager>(R.id.pager)!!
        // The pager holds two pages once both plans are laid out.
        Await { pager.childCount == 2 }
        val pages = (0..1).map { pager.getChildAt(it) }
        // Pages are picked by their texts, not by their index in the pager.
        val features = pages.first { "Full features" in Texts(it) }
        assertTrue(plans.getString(R.string.plan_extend) in Texts(features))
        assertTrue(Texts(features).any { it.startsWith(plans.getString(R.string.plan_remaining_time)) })
        val basic = pages.first { "Basic" in Texts(it) }
        assertTrue(plans.getString(R.string.plan_change) in Texts(basic)) // another plan is active
        basic.findViewById<View>(R.id.plan_purch)!!.performClick()
        // The dialog must show the discounted price in Persian digits before its purchase button
        // is pressed.
        Await { TestKit.DialogTexts().any { "۷۲۰ thousand toman" in it } } // the discounted price, in the app's Persian digits
        TestKit.Dialog()!!.findViewById<View>(R.id.plan_purch)!!.performClick()
        // Ordering opens a URL; its query names the plan's sku and id, and fetching it from the
        // test server returns the Basic order.
        val order = shadowOf(plans).nextStartedActivity.data!!
        assertEquals("processOrder.php", order.lastPathSegment)
        assertEquals("basic" to "12", order.getQueryParameter("planSku") to order.getQueryParameter("planId"))
        assertTrue(URL(order.toString()).readText().contains("Order: Basic"))
    }

    // the stored stat of the word "book"
    private fun Known() = DatabaseManager.wpDatabase.database.rawQuery("SELECT stat FROM wps WHERE text = ?", arrayOf("book")).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun backupComesBackAfterTheDataIsClearedAndTheUserLogsInAgain() {
        ZActivity.WeakBackgroundHandler // made on the main thread, as when an activity runs first
        DatabaseManager.OpenDatabases(true)
        DatabaseManager.CacheWPsIfDidnt()
        // Word 2, "book", becomes known and one statistics row is added; these two facts are what
        // the restore must bring back.
        DatabaseManager.UpdateWP(WPData(WPId(2, WPId.WpType.WORD), "book").apply { stat = WPData.STAT_KNOWN }, null, true)
        DatabaseManager.UpdateStatistics(2, intArrayOf(100, 101), 30f, 0.5f, 5000L, null)
        Idle()
        val manager = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val date = manager.findViewById<TextView>(R.id.date)!!
        // Before any backup the date reads no_backup and the restore button is disabled.
        Await { date.text == manager.getString(R.string.no_backup) }
        assertFalse(manager.findViewById<View>(R.id.restore)!!.isEnabled)
        manager.findViewById<View>(R.id.backup)!!.performClick()
        Await { manager.findViewById<TextView>(R.id.status)!!.text == manager.getString(R.string.backup_done) }
        val time = (UserApi.accounts.getValue(mail).store["backup"] as BackupApi.Backup).time
        // The server stores the backup time in seconds, hence times 1000 for Date; the screen
        // shows it with a medium date and a short time.
        assertEquals(manager.getString(R.string.last_backup, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time * 1000))), date.text)

        // the app's data is cleared
        DatabaseManager.ClearDatabases()
        Idle()
        // After clearing, book is unseen again and the statistics table is empty.
        assertEquals(WPData.STAT_UNSEEN to 0, Known() to DatabaseManager.statisticsDatabase.queryTable(0).count) // back to the shipped word list
        // Resetting the login sends the launcher to the login screen.
        SettingsManager.ResetLogin()

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher starts login after setup, so the test waits for the intent and replays it
        // into a built LoginActivity.
        Await { shadowOf(launcher).peekNextStartedActivity() != null }
        val toLogin = shadowOf(launcher).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // LoginUI is called with the login view, as a click on it would do.
        login.LoginUI(login.findViewById(R.id.login)!!)
        login.findViewById<EditText>(R.id.email)!!.setText(mail)
        login.findViewById<EditText>(R.id.password)!!.setText("secret1")
        login.findViewById<View>(R.id.login)!!.performClick()
        // Logging in with a stored backup asks whether to restore; accepting finishes the login
        // screen.
        Await { login.getString(R.string.want_to_restore) in TestKit.DialogTexts() }
        (TestKit.Dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(login.isFinishing)
        // Separately built activities do not pass results to each other, so login's result is
        // handed to the launcher, which then starts the restore screen.
        shadowOf(launcher).receiveResult(toLogin, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val toRestore = shadowOf(launcher).nextStartedActivity
        val restore = Robolectric.buildActivity(BackupActivity::class.java, toRestore).setup().get()
        assertEquals(View.GONE, restore.findViewById<View>(R.id.backup)!!.visibility) // only the restore is offered
        Await { restore.findViewById<View>(R.id.restore)!!.isEnabled }
        restore.findViewById<View>(R.id.restore)!!.performClick()
        // Restoring finishes the screen; after the queued jobs run, book is known again and the
        // statistics row is back.
        Await { restore.isFinishing }
        Idle()
        assertEquals(WPData.STAT_KNOWN, Known())
        assertEquals(1, DatabaseManager.statisticsDatabase.queryTable(0).count)
        shadowOf(launcher).receiveResult(toRestore, shadowOf(restore).resultCode, null)
        // Given restore's result, the launcher goes on to the main screen.
        assertEquals("com.talvelio.zoom.MainActivity", shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun readingEveryMessageClearsTheUnseenBadge() {
        // Inbox state is reset so nothing left over from an earlier test decides the unseen flag.
        InboxActivity.ResetInbox()
        InboxActivity.unseenInfoAvailable = false
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        var unseen: Boolean? = null
        // The callback is called later, so the test waits for unseen to leave null.
        InboxActivity.isUnseenAvailable(inbox) { unseen = it }
        Await { unseen != null }
        assertTrue(unseen!!)
        for ((i, title) in listOf("New collection", "Welcome").withIndex()) {
            // Waits until row i has been bound, since the list fills after the fetch.
            Await { inbox.findViewById<RecyclerView>(android.R.id.list)?.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<View>(R.id.msg) != null }
            inbox.findViewById<RecyclerView>(android.R.id.list)!!.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            Await { title in Texts(inbox.window.decorView) } // the message page
            // Messages are opened in list order; unseen stays true after the first and turns false
            // once both are read.
            assertEquals(i == 0, InboxActivity.unseenAvailable)
            inbox.onBackPressed()
        }
        // The flag is forced to be worked out again, and now reports no unseen message.
        InboxActivity.unseenInfoAvailable = false
        unseen = null
        InboxActivity.isUnseenAvailable(inbox) { unseen = it }
        Await { unseen != null }
        assertFalse(unseen!!)
    }

    @Test
    fun contactUsRefusesAnEmptyField() {
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        val sent = ContactusApi.messages.size
        // A subject of only spaces counts as empty.
        for ((id, text) in listOf(R.id.nameAndLastname to "Ann", R.id.subject to "  ", R.id.message to "Lesson 3 stops"))
            screen.findViewById<EditText>(id)!!.setText(text)
        screen.findViewById<View>(R.id.send)!!.performClick()
        // The toast names the empty field, the send button stays enabled and no message reaches
        // the server.
        assertEquals(screen.getString(R.string.emptyFields), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.send)!!.isEnabled)
        assertEquals(sent, ContactusApi.messages.size)
    }

    @Test
    fun faqComesFromTheServerAndFromTheBundledFileWhenTheServerIsDown() {
        val online = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        Await { "Plans and payment" in Texts(online.window.decorView) }
        val list = online.findViewById<RecyclerView>(R.id.supportList)!!
        // the row's title in the theme's text colour, which is not transparent
        assertTrue(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.item_text)!!.currentTextColor ushr 24 > 0)
        // Opening row 1 lists its questions, and back returns to the list of groups.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // "Lessons"
        Await { "How do I download a lesson?" in Texts(list) }
        online.onBackPressed()
        Await { "Lessons" in Texts(list) }

        // With no cached faq.txt and the server stopped, the screen reads the bundled file, which
        // has Backup and restore but not Plans and payment.
        File(online.filesDir, "faq.txt").delete()
        ApiServer.Stop()
        val offline = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        Await { "Backup and restore" in Texts(offline.window.decorView) }
        assertFalse("Plans and payment" in Texts(offline.window.decorView))
        val rows = offline.findViewById<RecyclerView>(R.id.supportList)!!
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { offline.getString(R.string.contact_us) in Texts(it) && it.isClickable }.performClick()
        assertEquals(ContactUsActivity::class.java.name, shadowOf(offline).nextStartedActivity.component!!.className)
    }

    @Test
    fun anArchiveWithAFolderIsUnpacked() {
        val zip = File(ZApplication.appContext.filesDir, "folders.zip")
        // A directory entry notes/ comes before the file inside it; write goes to the entry opened
        // last.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("notes/")); it.putNextEntry(ZipEntry("notes/a.txt")); it.write("hi".toByteArray()) }
        val out = File(zip.parentFile, "unpacked")
        // The file inside the folder must read back "hi" after unpacking.
        FileManager.Unzip(zip.path, out.path)
        assertEquals("hi", File(out, "notes/a.txt").readText())
    }

    @Test
    fun inboxShowsTheConnectionErrorWhenTheServerIsDown() {
        InboxActivity.ResetInbox()
        ApiServer.Stop()
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        // With the server stopped, the wait ends when loading stops, and the screen then shows
        // noConnection.
        Await { !InboxActivity.loading }
        assertTrue(inbox.getString(R.string.noConnection) in Texts(inbox.window.decorView))
    }
}
