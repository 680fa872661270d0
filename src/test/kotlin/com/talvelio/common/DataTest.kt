/*
 * Robolectric tests of the data layer as the screens use it. They cover word stats and comments,
 * Leitner boxes, listening statistics per part and per day, collection caching and checksum
 * refresh, word database updates from the server, syncing from a sibling provider, DataProvider's
 * file listing and serving, and refusal of databases left by a newer version. Answers arrive as
 * Messages on a main-looper handler that copies them into got. Next waits for the first message of
 * a MessageType and removes it, and Idle drains the job queue and the main looper so writes finish
 * before they are read back. setUp starts the server, opens the databases and caches the words
 * before every test.
 */
package com.talvelio.common

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Pair
import apiserver.ApiServer
import com.database.LeitnerData
import com.database.PartData
import com.database.PartVariableData
import com.database.StatisticsData
import com.database.WPData
import com.database.WPId
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.DatabaseManager.MessageType
import com.manage.SettingsManager
import com.talvelio.common.util.DataProvider
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// The data layer through DatabaseManager's own calls, as the screens make them
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val got = ArrayList<Message>()
    /**
     * Message.obtain copies each message, because the looper recycles the original once the
     * callback returns.
     */
    private val handler = Handler(Looper.getMainLooper()) { got.add(Message.obtain(it)); true }
    private val book = WPId(2, WPId.WpType.WORD)
    private val listen = WPId(3, WPId.WpType.WORD)

    @Before
    fun setUp() {
        TestKit.StartServer()
        ZActivity.WeakBackgroundHandler // its handlers are made on the main thread, as when an activity runs first
        DatabaseManager.OpenDatabases(true)
        DatabaseManager.CacheWPsIfDidnt()
        Idle()
    }

    // every queued database job has run and its messages are delivered
    private fun Idle() {
        // Submits an empty job and waits on its future; the main looper is idled afterwards
        // because job results are posted there.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // the next message of a type, waiting for it
    private fun Next(type: MessageType): Message {
        TestKit.Await { got.any { it.what == type.ordinal } }
        // Removing the matched message lets the next call for the same type get the following one.
        return got.first { it.what == type.ordinal }.also { got.remove(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Pack(id: WPId): WPLeitnerPack {
        DatabaseManager.GetWPLeitnerList(arrayOf(id), handler)
        // A WP_LEITNER_PACK message carries a Pair of the id and its pack.
        return (Next(MessageType.WP_LEITNER_PACK).obj as Pair<WPId, WPLeitnerPack>).second
    }

    @Test
    fun wordsAreMarkedKnownAndUnknown() {
        DatabaseManager.UpdateWP(Pack(book).wp!!.apply { stat = WPData.STAT_KNOWN }, null, true)
        assertTrue(DatabaseManager.UpdateWP(Pack(listen).wp!!.apply { stat = WPData.STAT_UNKNOWN; comment = "to hear" }, null, false))
        Idle()
        assertEquals(WPData.STAT_KNOWN, Pack(book).wp!!.stat)
        assertEquals("to hear", Pack(listen).wp!!.comment)
        assertEquals(listOf(1.0, 1.0, 1.0), DatabaseManager.GetFeatureUseCount().toList())
        DatabaseManager.GetTodayStatistics(handler)
        @Suppress("UNCHECKED_CAST")
        val today = (Next(MessageType.STATISTICS).obj as Pair<Long, StatisticsData?>).second!!
        assertEquals(1.0, today.getWordCount(StatisticsData.INDEX_WCW, WPId.WpType.WORD), 0.0)
        // the player asks for all the words of a lesson at once
        DatabaseManager.GetWPLeitnerList(arrayOf(book, listen), handler)
        // Two answers come back with no fixed order, so each pack is found by its id.
        val packs = List(2) { Next(MessageType.WP_LEITNER_PACK).obj as Pair<*, *> }
        assertEquals(WPData.STAT_UNKNOWN, (packs.first { it.first == listen }.second as WPLeitnerPack).wp!!.stat)
    }

    @Test
    fun wordsAreAddedToAndReviewedInLeitner() {
        DatabaseManager.UpdateWP(Pack(listen).wp!!.apply { stat = WPData.STAT_UNKNOWN }, null, true)
        assertTrue(DatabaseManager.AddLeitner(listen, "{\"appNum\":2}", "Listen to me.", handler))
        assertEquals(listen, Next(MessageType.ADD_LEITNER).obj)
        val pack = Pack(listen)
        assertEquals("Listen to me.", pack.leitner!!.sentence)
        assertEquals(1, DatabaseManager.LeitnerRemainingTime(pack)) // a new word waits a day
        // a right answer, as LeitnerActivity.Tick gives it
        DatabaseManager.UpdateWP(pack.wp!!.apply { stat += 1 }, null, true)
        // A copy of the Leitner entry with one more right answer and the current date.
        DatabaseManager.UpdateLeitner(LeitnerData(pack.leitner!!).apply { rightAns += 1; setCurrentDate() }, handler)
        assertEquals(listen, Next(MessageType.UPDATE_LEITNER).obj)
        assertEquals(1, Pack(listen).leitner!!.rightAns)
        // once known the word leaves the box for the store
        DatabaseManager.RemoveLeitner(listen, true, handler)
        Next(MessageType.REMOVE_LEITNER)
        DatabaseManager.GetWPLeitnerList(null, handler)
        // After the removal, a request without ids gets EMPTY_WP_LEITNER_PACK.
        Next(MessageType.EMPTY_WP_LEITNER_PACK)
        // The removed word is the one row in table 1.
        assertEquals(1, DatabaseManager.leitnerDatabase.queryTable(1).count)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun listeningTimeIsRecordedPerDayAndPartAndComesBack() {
        // what AudioPlayerService reports: app, the part's id path, seconds, share of the media, position
        DatabaseManager.UpdateStatistics(2, intArrayOf(100, 101), 20f, 0.5f, 5000L, null)
        // A second report for the same part path and app.
        DatabaseManager.UpdateStatistics(2, intArrayOf(100, 101), 30f, 0.25f, 9000L, null)
        Idle()
        DatabaseManager.GetParts(2, intArrayOf(101, 100), handler)
        val parts = listOf(Next(MessageType.PART), Next(MessageType.PART)).associate { (it.obj as Pair<Int, PartVariableData?>).let { p -> p.first to p.second!! } }
        // Shares are summed for the part, 0.5 + 0.25 = 0.75, while playerPos keeps the last
        // position, 9000.
        assertEquals(0.75f, parts.getValue(101).lstnTime, 0f)
        assertEquals(9000L, parts.getValue(101).playerPos)
        // Seconds are summed as 20 + 30 = 50, with a tolerance of 2.
        assertEquals(50f, parts.getValue(100).lstnTime, 2f)
        DatabaseManager.GetAllStatistics(handler)
        val days = Next(MessageType.STATISTICS_LIST).obj as ArrayList<StatisticsData>
        // Both reports fall on one day, totalling 50 under ZOOM.
        assertEquals(50, days.single().getListen(StatisticsData.AppStatisticsIndex.ZOOM))
        DatabaseManager.GetTotalLstn(handler)
        assertEquals(50.0, Next(MessageType.TOTAL_LISTEN_TIME).data.getDouble("value"), 0.0)
    }

    @Test
    fun collectionIsCachedListedAsRecentAndRemoved() {
        DatabaseManager.DownloadAndCacheCollection(2, 100, handler)
        assertEquals(100, (Next(MessageType.COLLECTION).obj as PartData.PartCollection).id)
        // The cache file is named from the app number and the collection id.
        val cache = File(ZApplication.appContext.filesDir, "c_2_100")
        TestKit.Await { cache.exists() }
        Idle()
        DatabaseManager.GetCollectionRecentList(2, handler)
        assertEquals(listOf(100), (Next(MessageType.COLLECTION_RECENT_LIST).obj as Array<*>).map { (it as PartData.PartCommon).id })
        // The stored checksum, looked up by app and then by id, equals the MD5 of the cache file.
        assertEquals(FileManager.calculateMD5(cache), DatabaseManager.collectionDatabase.GetChecksums(2)[2]!![100])
        DatabaseManager.RemoveCollection(2, 100)
        Idle()
        assertFalse(cache.exists())
        DatabaseManager.GetCollectionRecentList(2, handler)
        assertEquals(0, (Next(MessageType.COLLECTION_RECENT_LIST).obj as Array<*>).size)
    }

    @Test
    fun staleCollectionIsDownloadedAgainAfterTheChecksumCheck() {
        DatabaseManager.DownloadAndCacheCollection(2, 100, handler)
        Next(MessageType.COLLECTION)
        val cache = File(ZApplication.appContext.filesDir, "c_2_100")
        TestKit.Await { cache.exists() }
        Idle()
        val md5 = FileManager.calculateMD5(cache)
        // Overwriting the checksum with a wrong value makes UpdateCollection download the file
        // again; the wait ends once the real MD5 is back and the update is no longer running.
        DatabaseManager.collectionDatabase.UpdateChecksum(2, 100, "stale")
        DatabaseManager.UpdateCollection(2, intArrayOf(100))
        TestKit.Await { DatabaseManager.collectionDatabase.GetChecksums(2)[2]!![100] == md5 && !DatabaseManager.updateCollectionRunning }
        // with the server away the check fails and says so
        ApiServer.Stop()
        var failed = false
        // The lambda is the failure callback.
        DatabaseManager.UpdateCollection(2, intArrayOf(100)) { failed = true }
        TestKit.Await { failed && !DatabaseManager.updateCollectionRunning }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun wordDatabaseIsUpdatedFromTheServer() {
        TestKit.SignIn("pat@example.com") // before the word's update asks for the inventory, whose 401 would reset the login
        val quickly = WPId(9, WPId.WpType.WORD)
        DatabaseManager.UpdateWP(Pack(quickly).wp!!.apply { stat = WPData.STAT_UNKNOWN }, null, true)
        // Before the update, the version pair is 4 and 1; the update must raise the second value
        // to 2.
        assertEquals(listOf(4, 1), DatabaseManager.GetWPDatabaseVersion().toList())
        // a screen resumed by a signed-in user checks for updates 5 s later
        Robolectric.buildActivity(AboutActivity::class.java).setup()
        // Moving the clock 5 s ahead runs the delayed update check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        TestKit.Await { DatabaseManager.GetWPDatabaseVersion()[1] == 2 && !DatabaseManager.UpdateWordDatabaseRunning }
        // the dropped word's stat goes to the word it links to; a new spelling replaces the old
        DatabaseManager.GetWPByText("fast", handler)
        assertEquals(WPData.STAT_UNKNOWN, (Next(MessageType.WP).obj as Pair<String, WPData?>).second!!.stat)
        // Word 5 now has the new spelling.
        assertEquals("color", Pack(WPId(5, WPId.WpType.WORD)).wp!!.text)
    }

    // a sibling app's database provider, newer than ours: its words are taken over
    open class Sibling : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers by path: info gives version 6 and update_index 99, and wps gives a single row
         * for word 2, known, with the comment read.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): android.database.Cursor? = when (uri.path) {
            "/info" -> MatrixCursor(arrayOf("info")).apply { addRow(arrayOf(JSONObject().put("version", 6).put("update_index", 99).put("title", "Sibling").toString())) }
            "/wps" -> MatrixCursor(arrayOf("id", "type", "text", "stat", "comment")).apply { addRow(arrayOf(2, 1, "book", WPData.STAT_KNOWN, "read")) }
            else -> MatrixCursor(arrayOf("id")) // the other tables empty
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun syncCopiesTablesFromASiblingProvider() {
        TestKit.InstallSibling(Sibling::class.java, "zapp", "com.talvelio.zapp")
        DatabaseManager.CheckSyncStat(handler)
        Idle()
        // The sibling's update_index is stored locally.
        assertEquals(99L, SettingsManager.appPreferences.getLong(DatabaseManager.UPDATE_INDEX_KEY, 0))
        assertEquals("read", Pack(book).wp!!.comment)
        // The words table ends with the sibling's one row.
        assertEquals(1, DatabaseManager.wpDatabase.queryTable(0).count)
    }

    @Test
    fun dataProviderListsTheDatabasesAndServesOnlySharedFiles() {
        val provider = Robolectric.buildContentProvider(DataProvider::class.java).create("com.talvelio.DataProvider").get()
        val rows = provider.query(Uri.parse("content://com.talvelio.DataProvider/file"), null, null, arrayOf("QUERY_ACCESS_TOKEN_PLACEHOLDER"), null)!!
        val db = ZApplication.appContext.getDatabasePath("eeldb.db").absolutePath
        // The listing must include the path of eeldb.db.
        assertTrue(generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.toList().contains(db))
        // A listed database file can be opened, but a temporary file outside the shared folders
        // must raise FileNotFoundException, otherwise the AssertionError fails the test.
        assertTrue(provider.openFile(Uri.parse("content://com.talvelio.DataProvider/fileSend$db"), "r") != null)
        val outside = File.createTempFile("outside", ".txt")
        try {
            provider.openFile(Uri.parse("content://com.talvelio.DataProvider/fileSend${outside.absolutePath}"), "r")
            throw AssertionError("served a file outside the shared folders")
        } catch (e: FileNotFoundException) {
        }
    }

    // an SD card that the device still lists after it was taken out
    @Implements(className = "android.app.ContextImpl")
    class ShadowGoneSdCard : ShadowContextImpl() {
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(super.getExternalFilesDirs(type)[0], File("/dev/null/sd"))
    }

    @Test
    @Config(shadows = [ShadowGoneSdCard::class])
    fun dataProviderListsTheDatabasesWhileAStorageIsGone() {
        val provider = Robolectric.buildContentProvider(DataProvider::class.java).create("com.talvelio.DataProvider").get()
        val rows = provider.query(Uri.parse("content://com.talvelio.DataProvider/file"), null, null, arrayOf("QUERY_ACCESS_TOKEN_PLACEHOLDER"), null)!!
        // At least four rows are still listed even though one storage is unreachable.
        assertTrue(rows.count >= 4)
    }

    @Test
    fun databasesOfANewerAppVersionAreRefusedAsDowngrades() {
        // the statistics and word files as a newer version of the app left them
        val context = ZApplication.appContext
        // Stamps eelsdb.db with version 5 and eeldb.db with version 50000, values the Open calls
        // below must treat as too new.
        for ((name, version) in listOf("eelsdb.db" to 5, "eeldb.db" to 50000))
            android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null).apply { this.version = version }.close()
        for (db in listOf(com.database.StatisticsDatabase(), com.database.WPDatabase()))
            // Each Open must throw SQLFeatureNotSupportedException.
            org.junit.Assert.assertThrows(java.sql.SQLFeatureNotSupportedException::class.java) { db.Open(context) }
    }

    // the same sibling, its parts table not answering
    class SiblingWithoutParts : Sibling() {
        /**
         * Only the parts query answers null; every other path behaves as in Sibling.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = if (uri.path == "/parts") null else super.query(uri, p, s, a, o)
    }

    @Test
    fun failedSyncLeavesTheTablesAsTheyWere() {
        // The word count is taken before the sync for comparison.
        val words = DatabaseManager.wpDatabase.queryTable(0).use { it.count }
        TestKit.InstallSibling(SiblingWithoutParts::class.java, "zapp", "com.talvelio.zapp")
        DatabaseManager.CheckSyncStat(handler)
        Idle()
        Next(MessageType.PROVIDER_RESPONSE_ERROR) // the failure is shown
        // read from another thread, as the screens' jobs do
        assertEquals(words, Executors.newSingleThreadExecutor().submit<Int> { DatabaseManager.wpDatabase.queryTable(0).use { it.count } }.get(5, TimeUnit.SECONDS))
    }
}
