/*
 * Robolectric tests for Leitner review, the dictionary panel and its manager dialog, offline
 * dictionary lookup and pronunciation playback. setUp deletes dictionary and pronunciation folders
 * left on storage, starts the server, signs in, turns off automatic pronunciation and makes the
 * audio service unbindable. It then opens the databases and caches their word data. Database work
 * goes through DatabaseManager's queue, so Idle waits on an empty task before draining the main
 * looper. Due seeds words as unknown with a review date three days back, and Packs reads back each
 * word's word and Leitner records through a Handler.
 */
package com.talvelio.common

import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.SoundPool
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import apiserver.ApiServer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.database.LeitnerData
import com.database.WPData
import com.database.WPId
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.ResourceManager
import com.manage.SearchWPInDictionaryTask
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Jobs 21-24: Leitner review, the dictionary panel, the dictionary manager and pronunciation
@RunWith(RobolectricTestRunner::class)
class LeitnerTest {
    /**
     * Three fixed word ids. Packs waits for exactly this many replies, one per entry.
     */
    private val words = mapOf("book" to WPId(2, WPId.WpType.WORD), "listen" to WPId(3, WPId.WpType.WORD), "word" to WPId(4, WPId.WpType.WORD))

    @Before
    fun setUp() {
        // storage files of earlier runs
        FileManager.getStorageDirectories(ZApplication.appContext).forEach { File(it, ResourceManager.DIR_DICTIONARY).deleteRecursively(); File(it, ResourceManager.DIR_PRONOUNCE).deleteRecursively() }
        TestKit.StartServer()
        TestKit.SignIn("ana@example.com")
        // Set to none so review never plays a sound by itself. The sound pool is then only used
        // when a test clicks a pronunciation button.
        SettingsManager.userPreferences.edit().putString("pref_leitnerDefaultPronounciation", "none").commit()
        // Binding to the player service fails instead of starting it.
        // closingTheReviewUnbindsThePlayerService still expects an unbind to be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(ComponentName(ZApplication.appContext, AudioPlayerService::class.java))
        DatabaseManager.OpenDatabases(true)
        DatabaseManager.CacheWPsIfDidnt()
    }

    private fun Idle() {
        // Blocks on an empty task submitted to the database queue, then runs whatever that work
        // posted to the main thread.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // unknown words whose review was due three days ago
    private fun Due(vararg texts: String) {
        for (t in texts) {
            val id = words.getValue(t)
            DatabaseManager.UpdateWP(WPData(id, t).apply { stat = WPData.STAT_UNKNOWN }, null, true)
            // Idle runs right after, so the Leitner row exists before UpdateLeitner rewrites it.
            DatabaseManager.AddLeitner(id, "", "A $t sentence.", android.os.Handler(Looper.getMainLooper()))
            Idle()
            // 3 × 86400000 ms is three days, so the card is due at once. Both answer counts start
            // at 0.
            DatabaseManager.UpdateLeitner(LeitnerData(id, System.currentTimeMillis() - 3 * 86400000L, 0, 0, "", "A $t sentence."), null)
        }
        Idle()
    }

    private fun Packs(): Map<*, *> {
        val packs = HashMap<Any?, Any?>()
        // Each reply carries a Pair of the word id and its pack, collected into the map by id.
        DatabaseManager.GetWPLeitnerList(words.values.toTypedArray(), android.os.Handler(Looper.getMainLooper()) { val p = it.obj as android.util.Pair<*, *>; packs[p.first] = p.second; true })
        TestKit.Await { packs.size == words.size }
        return packs
    }

    private fun Review(): LeitnerActivity {
        val act = Robolectric.buildActivity(LeitnerActivity::class.java).setup().get()
        // The activity shows either the review view or the empty view, depending on whether any
        // word is due.
        TestKit.Await { act.findViewById<View>(R.id.leitnerActivity)!!.visibility == View.VISIBLE || act.findViewById<View>(R.id.leitnerEmpty)!!.visibility == View.VISIBLE }
        return act
    }

    /**
     * Lowercased so it can be used as a key of words whatever case the card displays.
     */
    private fun Shown(act: LeitnerActivity) = act.findViewById<TextView>(R.id.word)!!.text.toString().lowercase()

    private fun Dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun reviewMovesWordsBetweenBoxesAndRemovesOne() {
        Due("book", "listen", "word")
        val act = Review()
        // Cards may come in any order, so each step records which word it acted on.
        val known = Shown(act)
        act.findViewById<View>(R.id.known)!!.performClick()
        val unknown = Shown(act)
        act.findViewById<View>(R.id.unknown)!!.performClick()
        val removed = Shown(act)
        act.findViewById<View>(R.id.toolbar_right_button2)!!.performClick()
        // Confirms the remove dialog with its default choice.
        Dialog().getActionButton(WhichButton.POSITIVE).performClick() // "move to known" is checked
        // All three cards have been answered or removed.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.leitnerEmpty)!!.visibility)
        Idle()

        val packs = Packs()
        fun Pack(t: String) = packs[words.getValue(t)] as WPLeitnerPack
        // A right answer lifts the word one box and counts one right answer.
        assertEquals(WPData.STAT_SEMIKNOWN_1, Pack(known).wp!!.stat)
        assertEquals(1, Pack(known).leitner!!.rightAns)
        assertEquals(WPData.STAT_UNKNOWN, Pack(unknown).wp!!.stat) // the first box is the lowest
        assertEquals(1, Pack(unknown).leitner!!.wrongAns)
        assertEquals(WPData.STAT_KNOWN, Pack(removed).wp!!.stat)
        // The removed word is marked known and loses its Leitner record.
        assertNull(Pack(removed).leitner)
        // none is due again today
        assertEquals(View.VISIBLE, Review().findViewById<View>(R.id.leitnerEmpty)!!.visibility)
    }

    @Test
    fun pronunciationIsDownloadedOnceThenPlayed() {
        Due("book")
        val act = Review()
        act.findViewById<View>(R.id.pronunciationUS)!!.performClick()
        // The stored name is the word plus the accent, as book_us.mp3.
        val file = File(FileManager.getDeviceExternalFilesDir(act, ResourceManager.DIR_PRONOUNCE), "book_us.mp3")
        // Done once the file exists and no download is pending.
        TestKit.Await { file.exists() && WordInformationManager.downloadingUrls.isEmpty() }
        // The private soundPool field is read by reflection so its shadow can be driven.
        val pool = WordInformationManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(WordInformationManager) as SoundPool
        // The shadow pool only plays a path after it has been told the load finished.
        shadowOf(pool).notifyPathLoaded(file.absolutePath, true)
        assertTrue(shadowOf(pool).wasPathPlayed(file.absolutePath))

        // A modification time of 0 marks the file, so the final check shows it was not written
        // again.
        file.setLastModified(0)
        shadowOf(pool).clearPlayed()
        act.findViewById<View>(R.id.pronunciationUS)!!.performClick()
        assertTrue(WordInformationManager.downloadingUrls.isEmpty()) // played from the stored file
        shadowOf(pool).notifyPathLoaded(file.absolutePath, true)
        assertTrue(shadowOf(pool).wasPathPlayed(file.absolutePath))
        assertEquals(0L, file.lastModified())
    }

    private fun Panel(word: String) = Robolectric.buildActivity(DictionaryActivity::class.java, Intent(ZApplication.appContext, DictionaryActivity::class.java).putExtra("text", word)).setup().get()

    @Test
    fun panelShowsTheWordsDescription() {
        val act = Panel("book")
        val web = act.findViewById<WebView>(R.id.dictionary)!!
        act.findViewById<View>(R.id.edit)!!.performClick() // the search tab
        TestKit.Await { shadowOf(web).lastLoadedUrl?.contains("wordsearch.php") == true }
        val con = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        // Sends the same extra headers the WebView used, then fetches the page the panel loaded
        // and checks its text.
        shadowOf(web).lastAdditionalHttpHeaders.forEach { (k, v) -> con.setRequestProperty(k, v) }
        assertTrue(con.inputStream.reader().readText().contains("printed pages"))
    }

    // the rows of the dictionary dialog, once the server's list is in
    private fun Manager(act: DictionaryActivity): LinearLayout {
        act.findViewById<View>(R.id.addDictionary)!!.performClick()
        val rows = Dialog().findViewById<LinearLayout>(R.id.availableDictionaries)!!
        // The dialog fills its rows once the server's list arrives. Three rows are expected.
        TestKit.Await { rows.childCount == 3 }
        return rows
    }

    // a click, and the dialog dismissals it posts
    private fun Button(rows: LinearLayout, row: Int, id: Int) = rows.getChildAt(row).findViewById<Button>(id)!!.also { it.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun onlineDictionaryIsAddedAndRemovedAndOfflineOneNeedsAPlan() {
        val act = Panel("book")
        val bar = act.findViewById<LinearLayout>(R.id.dictionaryBar)!!
        Button(Manager(act), 0, R.id.item_button1) // add Wiktionary
        assertTrue(SettingsManager.appPreferences.getString("dictionaries", "")!!.contains("Wiktionary"))
        // Adding an online dictionary adds one entry to the panel's bar, which now has four
        // children.
        assertEquals(4, bar.childCount)
        (bar.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        assertEquals("https://en.wiktionary.org/wiki/book", shadowOf(act.findViewById<WebView>(R.id.dictionary)!!).lastLoadedUrl)

        val rows = Manager(act)
        assertEquals("Wiktionary", rows.getChildAt(0).findViewById<TextView>(R.id.item_name)!!.text)
        Button(rows, 0, R.id.item_button1) // remove
        Dialog().getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stored list is empty again after the removal.
        assertEquals("[]", SettingsManager.appPreferences.getString("dictionaries", ""))
        assertEquals(3, bar.childCount)

        Button(Manager(act), 2, R.id.item_button2) // download the offline one
        // Without a plan, downloading the offline dictionary shows the purchase view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purch))
        // a dictionary file on the storage does not open without the plan either
        val dir = File(FileManager.getStorageDirectories(act)[0], ResourceManager.DIR_DICTIONARY).apply { mkdirs() }
        ApiServer.DataFile("res/dictionary/learner.db").copyTo(File(dir, "learner.db"))
        // Cleared so the next latest-dialog check can only find a dialog opened after this point.
        ShadowDialog.reset()
        // Rescans storage, so the copied file shows up in the bar.
        WordInformationManager.UpdateDictionaryList(act)
        (bar.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purch))
    }

    @Test
    fun offlineDictionaryValuesAreDecoded() {
        val got = ArrayList<Triple<*, *, *>>()
        val onMessage: (Message?) -> Unit = { got.add(it!!.obj as Triple<*, *, *>) }
        val handler = ZActivity.Companion.WeakReferenceHandler(onMessage)
        val zip = ApiServer.DataFile("res/dictionary/learner.db").absolutePath
        // The result arrives as a Triple of request id, word and text. The capitalised "Book"
        // still finds the entry.
        SearchWPInDictionaryTask(zip, Dictionary.DATA_ZIP, "error", "Book", 7, handler).run()
        SearchWPInDictionaryTask(zip, Dictionary.DATA_ZIP, "error", "nothing", 8, handler).run()
        // the same definition encrypted with the app's cipher over gzip
        val enc = File(ZApplication.appContext.filesDir, "enc.db").absolutePath
        SQLiteDatabase.openOrCreateDatabase(enc, null).apply {
            execSQL("CREATE TABLE dictionary(word TEXT, definition BLOB)")
            // Gzipped first and then encrypted, matching the encrypted format read at 504.
            val zipped = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write("<p>kept</p>".toByteArray()) } }.toByteArray()
            execSQL("INSERT INTO dictionary VALUES(?, ?)", arrayOf("book", ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(zipped)))
            close()
        }
        SearchWPInDictionaryTask(enc, Dictionary.DATA_ZIP_ENC, "error", "book", 9, handler).run()
        // The encrypted file read as plain gzip gives the error text instead of a definition.
        SearchWPInDictionaryTask(enc, Dictionary.DATA_ZIP, "error", "book", 10, handler).run() // not its format
        // Messages are delivered in posting order, so the indices of got match the four run calls.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((got[0].third as String).contains("printed pages"))
        // A word that is not found gives null as its text, not the error text.
        assertEquals(Triple(8, "nothing", null), got[1])
        assertEquals(Triple(9, "book", "<p>kept</p>"), got[2])
        assertEquals("error", got[3].third)
    }

    @Test
    fun searchWithNoWordDueOpensNothing() {
        val act = Review()
        act.findViewById<View>(R.id.toolbar_right_button)!!.performClick()
        // With no word due, the search button starts no activity.
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun removeAfterTheLastCardKeepsTheAnsweredWord() {
        Due("book")
        val act = Review()
        act.findViewById<View>(R.id.known)!!.performClick()
        act.findViewById<View>(R.id.toolbar_right_button2)!!.performClick()
        // After the last card no confirmation dialog appears.
        assertNull(TestKit.Dialog())
        Idle()
        // The answer given just before the removal stays saved.
        assertEquals(1, (Packs()[words.getValue("book")] as WPLeitnerPack).leitner!!.rightAns)
    }

    @Test
    fun closingTheReviewUnbindsThePlayerService() {
        Robolectric.buildActivity(LeitnerActivity::class.java).setup().destroy()
        // Destroying the activity releases its service connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun onlineDictionariesOfTheOldListAndTheirOrderAreKept() {
        val a = "https://a.example/%s"
        val b = "https://b.example/%s"
        SettingsManager.appPreferences.edit().putString("onlineDictionaries", JSONArray().put(JSONObject().put("name", "A").put("url", a))
                .put(JSONObject().put("name", "B").put("url", b)).toString()).putString("onlineDictionariesOrder", "$b,$a").commit()
        val act = Panel("book")
        // Dictionaries stored under the older keys are still returned.
        assertTrue(WordInformationManager.GetDictionaries(act).map { it.name }.containsAll(listOf("A", "B")))
        WordInformationManager.GetDictionaries(act)
        // A second call must not add the migrated names again: the order still holds two entries.
        assertEquals(2, SettingsManager.appPreferences.getString("dictionariesOrder", "")!!.split(",").size)
    }

    @Test
    fun twoOnlineDictionariesAreBothListed() {
        WordInformationManager.AddDictionary(Dictionary("A", "https://a.example/%s"))
        WordInformationManager.AddDictionary(Dictionary("B", "https://b.example/%s"))
        // Sorted because the order of the returned list is not what this test checks.
        assertEquals(listOf("A", "B"), WordInformationManager.GetDictionaries(Panel("book")).map { it.name }.sorted())
    }
}
