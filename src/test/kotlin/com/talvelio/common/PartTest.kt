/*
 * Drives the part page of collection 5 under Robolectric against the local test server. Each test
 * signs a fresh user in, caches the encrypted collection, opens PartActivity and waits for its
 * base layout. It then works the page, its actions dialog and the activities the page starts.
 * setUp starts the server, writes the lesson files, empties the download registry and deletes the
 * contents directory on every storage, so each test begins with nothing downloaded. Stored and
 * AllStored turn a storage index and a file name into a path under content/2. Press waits for an
 * actions button to be enabled before clicking it.
 */
package com.talvelio.common

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import apiserver.RatingApi
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.PieChart
import com.manage.DownloadManager
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment

// The part page of collection 5 (stubs/apiserver/data/part) and what it starts: the actions dialog,
// the downloads of the lesson files and the forum topics.
@RunWith(RobolectricTestRunner::class)
class PartTest {
    /**
     * A getter, so the application is looked up at each use rather than once when the instance is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The three lesson ids of collection 5; AllStored and the move and removal checks expect a
     * text<id>.bin and an audio<id>.mp3 for each of them.
     */
    private val ids = intArrayOf(501, 502, 503)

    @Before
    fun setUp() {
        // External storage is reported as mounted before any download or storage lookup runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestKit.StartServer()
        StoreLessonFiles()
        // Cleared in each setUp because the registry is static and lives on across tests in the
        // process.
        DownloadManager.downloadManagerIds.clear() // downloads of earlier tests in this process
        // Every storage loses its contents directory, so each Stored(...).exists() check starts
        // out false.
        FileManager.getStorageDirectories(app).forEach { File(it, ResourceManager.DIR_CONTENTS).deleteRecursively() }
    }

    // a device with an SD card: the app's files directory there besides the primary one
    @Implements(className = "android.app.ContextImpl")
    class ShadowSdCard : ShadowContextImpl() {
        /**
         * Keeps element 0 of the default shadow's result as the primary directory and appends a
         * second external directory named sd after it.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(super.getExternalFilesDirs(type)[0], ShadowEnvironment.addExternalDir("sd"))
    }

    /**
     * These helpers are in the companion so that PlayerTest can call them as
     * PartTest.StoreLessonFiles and PartTest.CacheCollection.
     */
    companion object {
        // The resource mirror's lesson files of the part: each text (data/part/text) encrypted with
        // the app's own cipher as LoadTextTask reads it, and half a second of silent MP3 frames
        // (MPEG-1 layer III, 128 kbit/s, 44.1 kHz) as its audio.
        fun StoreLessonFiles() {
            // mkdirs does nothing when the directory already exists, so repeated setUps reuse it.
            val dir = File(ApiServer.DataFile("res"), "part").apply { mkdirs() }
            // Each file in data/part/text gives one lesson; listFiles returns null if that
            // directory is missing, and the !! then fails the setup.
            for (src in File(ApiServer.DataFile("part"), "text").listFiles()!!) {
                val text = ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(src.readBytes())
                // The text is written only when the file is missing or its bytes differ from the
                // new ciphertext, so an unchanged file is left alone.
                File(dir, src.nameWithoutExtension + ".bin").takeUnless { it.exists() && it.readBytes().contentEquals(text) }?.writeBytes(text)
                // The audio name comes from the text name, so text501 gives audio501.mp3. It is
                // written once and never rewritten: 19 frames of 417 bytes (7923 bytes), each
                // starting with the same four header bytes, the rest zero.
                File(dir, src.nameWithoutExtension.replace("text", "audio") + ".mp3").takeUnless { it.exists() }
                        ?.writeBytes(ByteArray(19 * 417).also { b -> for (f in 0 until 19) intArrayOf(0xFF, 0xFB, 0x90, 0x04).forEachIndexed { i, v -> b[f * 417 + i] = v.toByte() } })
            }
        }

        // the collection as collection.php sends it (gzipped, then encrypted), kept in the app's cache
        fun CacheCollection() {
            // The use block closes the GZIP stream inside also, so its trailer is in the buffer
            // before toByteArray reads it.
            val zipped = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(ApiServer.DataFile("part/collection-5.json").readBytes()) } }
            // Every Open rewrites this file, so a test that needs a different collection writes it
            // itself and skips Open.
            File(RuntimeEnvironment.getApplication().filesDir, "c_2_5").writeBytes(ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(zipped.toByteArray()))
        }
    }

    // a signed-in user, owning the basic plan if granted, and the app's inventory read from the server
    private fun SignIn(plan: Boolean) {
        // nanoTime makes a new address on each call, so no account data carries over between
        // tests. The basic product is passed only when a plan is wanted.
        TestKit.SignIn("p${System.nanoTime()}@example.com", if (plan) PurchaseManager.PRODUCT_BASIC else null)
        // Only the planless path reads the inventory here.
        if (!plan) PurchaseManager.CheckInventory()
    }

    private fun Open(): PartActivity {
        CacheCollection()
        val intent = Intent(app, PartActivity::class.java).putExtra("appNum", 2).putExtra("collectionId", 5)
        val act = Robolectric.buildActivity(PartActivity::class.java, intent).setup().get()
        // The wait ends once baseLayout is visible; all the page assertions run after this point.
        TestKit.Await { act.V<View>(R.id.baseLayout).visibility == View.VISIBLE }
        return act
    }

    /**
     * Each lookup fails at once with a NullPointerException when the id is missing, instead of
     * returning null.
     */
    private fun <T : View> Activity.V(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> android.app.Dialog.V(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.V(id: Int): T = findViewById<T>(id)!!

    /**
     * Example: Stored(1, "audio502.mp3") is content/2/audio502.mp3 under the second directory
     * FileManager returns.
     */
    private fun Stored(storage: Int, name: String) = File(FileManager.getStorageDirectories(app)[storage], "content/2/$name")

    /**
     * True only when all three texts and all three audios are on that storage, so a half-finished
     * download or move gives false.
     */
    private fun AllStored(storage: Int) = ids.all { Stored(storage, "text$it.bin").exists() && Stored(storage, "audio$it.mp3").exists() }

    /**
     * A ClassCastException here means the dialog on top is not a MaterialDialog.
     */
    private fun Dialog() = TestKit.Dialog() as MaterialDialog

    // the actions dialog of the whole collection, once it shows what is stored
    private fun Actions(act: PartActivity): MaterialDialog {
        act.V<View>(R.id.toolbar_left_button).performClick()
        val dlg = Dialog()
        // The dialog is returned only after diskInfo has text.
        TestKit.Await { dlg.V<TextView>(R.id.diskInfo).text.isNotBlank() }
        return dlg
    }

    private fun Press(dlg: MaterialDialog, i: Int) {
        // Buttons are found by name, imgBut plus the index, so Press(dlg, 4) waits for imgBut4 to
        // be enabled and then clicks it.
        TestKit.Await { dlg.V<Button>(resources("imgBut$i")).isEnabled }
        dlg.V<Button>(resources("imgBut$i")).performClick()
    }

    /**
     * Ids are resolved by name at run time, in the app's own package.
     */
    private fun resources(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    @Test
    fun partPageWithoutPlanShowsInfoRatingAndAsksForPurchase() {
        // another user rated the collection (rating.php keys a part's ratings by its slugs)
        SignIn(false)
        // The key is the part's slugs joined with commas, here a single slug. A rating of 4 stored
        // under another address makes the page show 4.0★.
        RatingApi.ratings.getOrPut(JSONArray().put("daily-talks").join(",")) { ConcurrentHashMap() }["x@example.com"] = RatingApi.Rating(4, "")
        val act = Open()
        assertEquals("گفتگوهای روزانه", act.V<TextView>(R.id.partTitle).text.toString())
        // The difficulty chart has three data sets.
        assertEquals(3, act.V<HorizontalBarChart>(R.id.partDifficultyChart).data.dataSetCount)
        // The rating arrives after the page is shown, so the test waits for it; the expected text
        // goes through the same Persian digit formatting the app uses.
        TestKit.Await { act.V<TextView>(R.id.imgBut0).text.toString() == StringFormatPersian.format("4.0★", ZApplication.isFarsi()) }
        act.V<View>(R.id.showChildrenList).performClick()
        TestKit.Await { TestKit.Dialog() != null }
        // Without a plan, asking for the children brings up a purchase dialog, and the list stays
        // GONE.
        assertTrue(TestKit.DialogTexts().contains(app.getString(R.string.purchase_required_license)))
        assertEquals(View.GONE, act.V<View>(R.id.childrenList).visibility)
    }

    /**
     * The h1200dp qualifier gives a screen tall enough for the header and all three lessons to be
     * laid out as children.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun withPlanChildrenAreListedInTheChosenSortOrder() {
        SignIn(true)
        // commit writes the preference synchronously, so it is stored before Open builds the page.
        SettingsManager.appPreferences.edit().putInt("pref_parts_sort_type", 3).commit() // hardest first
        val list = Open().V<RecyclerView>(R.id.childrenList)
        // Four children are the header row at position 0 plus the three lessons, so rows 1 to 3
        // are the titles compared.
        TestKit.Await { list.isShown && list.childCount == 4 }
        assertEquals(listOf("در ایستگاه", "سلام و احوالپرسی", "یک روز تعطیل"), // titles in Farsi, the app's language
                (1..3).map { list.getChildAt(it)!!.V<TextView>(R.id.title).text.toString() })
    }

    @Test
    fun downloadsThePartsLessonFilesInTheBackground() {
        SignIn(true)
        val dlg = Actions(Open())
        assertEquals(app.getString(R.string.download), dlg.V<TextView>(R.id.txtStat4).text.toString())
        // The play button stays disabled while no lesson file is stored.
        assertFalse(dlg.V<Button>(R.id.imgBut2).isEnabled) // nothing to play yet
        Press(dlg, 4)
        // the download service the app starts, showing the combined progress
        val service = Robolectric.buildService(DownloadManager::class.java).create().get()
        TestKit.Await { AllStored(0) }
        // Called directly so the notification is built after every file has arrived.
        service.ManageDownloadNotification()
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(ZApplication.NOTIFICATION_ID_DOWNLOAD)
        assertEquals(100, note.extras.getInt(Notification.EXTRA_PROGRESS))
        // Six completed files: a text and an audio for each of the three lessons.
        assertEquals(app.getString(R.string.completed_noti, 6), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // the text as served, readable with the app's own decryption
        assertEquals(ApiServer.DataFile("part/text/text501.xml").readText(),
                ResourceManager.GetDecryptionStream(Stored(0, "text501.bin").inputStream()).readBytes().toString(Charsets.UTF_8))
        assertFalse(Stored(0, "temp_audio501.mp3").exists())
        // all of it on the device: the play button is on, the download button off, the chart shows it
        TestKit.Await { dlg.V<Button>(R.id.imgBut2).isEnabled && !dlg.V<Button>(R.id.imgBut4).isEnabled }
        val slices = dlg.V<PieChart>(R.id.diskConsumption).data.getDataSetByIndex(0)
        // The middle one of three pie slices equals the bytes of all six files on storage 0; the
        // first and last slices are 0 here.
        assertEquals(listOf(0f, ids.sumOf { Stored(0, "text$it.bin").length() + Stored(0, "audio$it.mp3").length() }.toFloat(), 0f), (0..2).map { slices.getEntryForIndex(it).y })
    }

    @Test
    @Config(shadows = [ShadowSdCard::class])
    fun stopsADownloadThenMovesAndRemovesTheFiles() {
        SignIn(true)
        val act = Open()
        val dlg = Actions(act)
        // without a connection the downloads wait; the user stops them
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        // The current network info is saved so it can be put back in finally.
        val info = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        ApiServer.Stop()
        // With the server stopped and no active network, the pressed downloads cannot finish.
        network.setActiveNetworkInfo(null)
        try {
            Press(dlg, 4)
            // The label changes to stop_download while downloads are pending, and the second press
            // cancels them.
            TestKit.Await { dlg.V<TextView>(R.id.txtStat4).text.toString() == app.getString(R.string.stop_download) }
            Press(dlg, 4)
            TestKit.Await { dlg.V<TextView>(R.id.txtStat4).text.toString() == app.getString(R.string.download) }
        } finally {
            network.setActiveNetworkInfo(info)
            TestKit.StartServer()
        }
        // No registered download is still running, and none of the lesson files reached storage.
        assertTrue(DownloadManager.downloadManagerIds.keys.none { DownloadManager.IsDownloading(it) })
        assertFalse(Stored(0, "text501.bin").exists())

        // Downloaded again with the connection back; button 5 then moves every file to storage 1
        // and leaves none on storage 0.
        Press(dlg, 4)
        TestKit.Await { AllStored(0) }
        Press(dlg, 5)
        Dialog().getActionButton(WhichButton.POSITIVE).performClick() // to the SD card
        TestKit.Await { AllStored(1) }
        assertFalse(Stored(0, "text501.bin").exists())

        Press(dlg, 6)
        Dialog().getActionButton(WhichButton.POSITIVE).performClick() // yes, remove
        // After the confirmed removal neither storage holds a lesson file, and the download button
        // is enabled again.
        TestKit.Await { ids.none { Stored(1, "text$it.bin").exists() || Stored(1, "audio$it.mp3").exists() } }
        TestKit.Await { dlg.V<TextView>(R.id.txtStat4).text.toString() == app.getString(R.string.download) && dlg.V<Button>(R.id.imgBut4).isEnabled }
    }

    @Test
    fun forumTopicsOfThePart() {
        SignIn(true)
        val act = Open()
        val list = act.V<RecyclerView>(R.id.childrenList)
        TestKit.Await { list.isShown && list.childCount > 0 }
        list.getChildAt(0)!!.V<View>(R.id.discourse).performClick()
        // Started intents are taken in order, skipping others, until the forum's; first throws if
        // the sequence ends at null without one.
        val intent = generateSequence { shadowOf(act).nextStartedActivity }.first { it.component?.className == DiscourseActivity::class.java.name }
        val forum = Robolectric.buildActivity(DiscourseActivity::class.java, intent).setup().get()
        val topics = forum.V<RecyclerView>(R.id.topicList)
        // The forum of the part lists exactly two topics.
        TestKit.Await { topics.isShown && topics.childCount == 2 }
        assertEquals(listOf("The speakers talk too fast", "Which lesson should I start with?"),
                (0..1).map { topics.getChildAt(it)!!.V<TextView>(R.id.title).text.toString() })
        topics.getChildAt(0)!!.performClick()
        // Tapping the first topic opens its forum address in a new activity.
        assertEquals("https://forum.langapp.example/t/the-speakers-talk-too-fast/305", shadowOf(forum).nextStartedActivity.dataString)
        forum.V<View>(R.id.addTopic).performClick()
        // The new-topic address carries the part's slug as both category and tag.
        assertEquals("https://forum.langapp.example/new-topic?category=daily-talks&tags=daily-talks", shadowOf(forum).nextStartedActivity.dataString)
    }

    @Test
    fun anHourLongDurationIsWrittenInTheSameOrderAsAShorterOne() {
        // in the app's right-to-left writing the smaller unit comes first: 2 minutes 5 seconds, then 1 hour 2 minutes
        assertEquals(StringFormatPersian.format("\"05:'02"), com.database.PartData.EncodeTime(125, true))
        // 3723 s is 1 h 2 min 3 s; only minutes and hours appear, 02 before 01, in the same
        // small-unit-first order.
        assertEquals(StringFormatPersian.format("'02:01"), com.database.PartData.EncodeTime(3723, true))
    }

    @Test
    fun difficultyBelowThreeIsEasy() {
        SignIn(false)
        // A total of 2.5 is below 3, so the page shows the first entry of difficulty_levels.
        assertEquals(app.resources.getStringArray(R.array.difficulty_levels)[0], Open().V<TextView>(R.id.partDifficulty).text.toString()) // total 2.5
    }

    @Test
    fun collectionWithoutPartsOpensUnderAnotherSortOrder() {
        SignIn(true)
        SettingsManager.appPreferences.edit().putInt("pref_parts_sort_type", 1).commit() // last visit
        // The served collection with its children replaced by an empty array, then gzipped and
        // encrypted the same way CacheCollection does it.
        val json = JSONObject(ApiServer.DataFile("part/collection-5.json").readText()).put("children", JSONArray()).toString()
        val zipped = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(json.toByteArray()) } }
        File(app.filesDir, "c_2_5").writeBytes(ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(zipped.toByteArray()))
        // Built directly rather than through Open, which would overwrite c_2_5 with the full
        // collection.
        val act = Robolectric.buildActivity(PartActivity::class.java, Intent(app, PartActivity::class.java).putExtra("appNum", 2).putExtra("collectionId", 5)).setup().get()
        val list = act.V<RecyclerView>(R.id.childrenList)
        TestKit.Await { list.isShown && list.childCount == 1 } // the header alone
    }

    // the user cancels the worker of a confirmed move or removal at once: it waits at its first
    // progress message for the main queue, which the test holds meanwhile, then runs to its end
    private fun CancelAtOnce(confirm: MaterialDialog) {
        // Threads alive beforehand, so the worker started by the confirmation can be found as a
        // new thread.
        val before = Thread.getAllStackTraces().keys
        // MessageQueue enqueues while holding this monitor, so the worker blocks at its first post
        // until the cancel has been pressed.
        synchronized(Looper.getMainLooper().queue) {
            confirm.getActionButton(WhichButton.POSITIVE).performClick()
            Dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        }
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        // Runs the messages the worker posted, then its completion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(shadows = [ShadowSdCard::class])
    fun cancellingAMoveOrARemovalStopsAtTheLessonInHand() {
        SignIn(true)
        val dlg = Actions(Open())
        Press(dlg, 4)
        TestKit.Await { AllStored(0) }
        Press(dlg, 5)
        CancelAtOnce(Dialog()) // to the SD card
        // At most one lesson text reached the SD card, the one in hand when the move was
        // cancelled.
        assertTrue(ids.count { Stored(1, "text$it.bin").exists() } <= 1)
        Press(dlg, 6)
        CancelAtOnce(Dialog()) // yes, remove
        // At least two of the three texts remain on some storage, so the cancelled removal deleted
        // at most one.
        assertTrue(ids.count { Stored(0, "text$it.bin").exists() || Stored(1, "text$it.bin").exists() } >= 2)
    }
}
