/*
 * Exposes this app's word, part, statistics, Leitner and collection databases to other installed
 * apps signed with the same key, through a read-only content provider, and runs all local
 * database, file and download work for the app. Each public companion method wraps its work in a
 * callback and passes it to submit. submit records a TaskProgress entry and queues a DatabaseTask
 * on the single-thread executor of the chosen Pool, so tasks in one pool run one at a time in
 * submit order. Results go back to callers as Handler messages whose what is a MessageType
 * ordinal. The first query from another app sets newerAppMayExists, after which tasks flagged
 * checkSync are dropped and CheckSyncStat copies every table from the friend apps through SyncDB.
 * Backups zip the five database files, and restores check the versions of the unzipped files
 * before copying them into place.
 */
package com.manage

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Pair

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics
import com.database.CollectionDatabase
import com.database.CollectionDatabaseHelper
import com.database.DatabaseUtil
import com.database.LeitnerData
import com.database.LeitnerDatabase
import com.database.LeitnerDatabaseHelper
import com.database.PartData
import com.database.PartDatabase
import com.database.PartDatabaseHelper
import com.database.PartVariableData
import com.database.StatisticsData
import com.database.StatisticsDatabase
import com.database.StatisticsDatabaseHelper
import com.database.WPData
import com.database.WPDatabase
import com.database.WPDatabaseHelper
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.concurrent.thread

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Hours
import org.json.JSONException
import org.json.JSONObject

// pattern matching the content provider authorities
internal const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.provider"

// version of the data the providers give; providers of another version are not synced from
internal const val PROVIDER_VERSION = 6

/**
 * Provider side of the class: only query returns data. The companion object holds the databases,
 * the executors and the flags the provider and the app share.
 */
class DatabaseManager : ContentProvider()
{
    /**
     * ZApplication is initialized from the application context here so that its preferences and
     * resources are ready when query runs; returning true reports that the provider loaded.
     */
    override fun onCreate(): Boolean
    {
        ZApplication.Initialize(context!!.applicationContext)
        return true
    }

    /**
     * Every uri maps to an empty type string, since no MIME types are declared.
     */
    override fun getType(uri: Uri): String = ""

    // synchronous query
    @Volatile
    private var syncQueryCursor: Cursor? = null

    // TODO (optimization) add projection and selection
    // TODO (improvement) add support for queries concurrently
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor?
    {
        // Any exception in here, including an unsupported uri, a failed table query or a null
        // result, is logged and ends as a null cursor for the caller.
        try {
            if (syncInProgress && !ZApplication.isBackground()) {
                ELog.Log("dropping db query request as it came from a background app")
                return null
            }
            // Only the first query broadcasts ACTION_SYNC in this process, because
            // newerAppMayExists never goes back to false in this code. From then on DatabaseTask
            // drops every task submitted with checkSync set.
            if (!newerAppMayExists) {
                val intent = Intent(ZApplication.ACTION_SYNC)
                LocalBroadcastManager.getInstance(context!!.applicationContext).sendBroadcast(intent)
            }
            newerAppMayExists = true
            // The binder thread blocks on this latch while the DATABASE executor builds the
            // cursor. The cursor is reset to null first, so a lambda that throws leaves null, and
            // null turns into the exception below.
            val latch = CountDownLatch(1)
            syncQueryCursor = null
            // checkSync is false, so DatabaseTask does not drop this read even though
            // newerAppMayExists is now true. Because the executor is single-threaded, the read
            // runs only after every database task queued before it.
            submit("query", -1, false, false, function = {
                // the latch is released even when the query fails, so the caller never waits forever
                try { syncQueryCursor = when (MatchUri(uri.toString())) {
                    // One row and one column holding a JSON string, for example
                    // {"version":6,"update_index":12,"title":...}. update_index is the counter
                    // DatabaseTask raises for each modifying task, so a reader can compare it
                    // between queries to see whether anything changed.
                    ProviderUris.INFO -> {
                        val updateIndex = SettingsManager.appPreferences.getLong(UPDATE_INDEX_KEY, 0)
                        val info = JSONObject()
                        info.put("version", PROVIDER_VERSION)
                        info.put("update_index", updateIndex)
                        info.put("title", ZApplication.appLocaleContext.resources.getString(R.string.app_title))
                        MatrixCursor(arrayOf("info"), 1).apply { addRow(arrayOf(info.toString())) }
                    }
                    ProviderUris.WPS -> {
                        wpDatabase.queryTable(0)
                    }
                    ProviderUris.LEITNER -> {
                        leitnerDatabase.queryTable(0)
                    }
                    // Argument 1 of leitnerDatabase.queryTable serves the store table, and
                    // argument 0 serves the main Leitner table.
                    ProviderUris.LEITNER_STORE -> {
                        leitnerDatabase.queryTable(1)
                    }
                    ProviderUris.STATISTICS -> {
                        statisticsDatabase.queryTable(0)
                    }
                    ProviderUris.COLLECTIONS -> {
                        collectionDatabase.queryTable(0)
                    }
                    ProviderUris.PARTS -> {
                        partDatabase.queryTable(0)
                    }
                    else -> {
                        // BASE and NONE land here too. The finally block below still releases the
                        // latch, and the null cursor becomes a null return.
                        throw IllegalArgumentException("unsupported uri")
                    }
                }
                } finally { latch.countDown() }
            })
            // No timeout: the caller waits as long as the queued tasks ahead of this one take to
            // run.
            latch.await()
            if (syncQueryCursor != null)
                return syncQueryCursor
            else
                throw NullPointerException()
        } catch (e: Exception) {
            ELog.PersistentLog("sync query failed $uri")
            Crashlytics.logException(Exception("sync query failed $uri", e))
            return null
        }
    }

    /**
     * The provider takes no writes: insert returns Uri.EMPTY, and update and delete below return
     * -1 without touching any database.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        ELog.Log("Not implemented")
        return Uri.EMPTY
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        ELog.Log("Not implemented")
        return -1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        ELog.Log("Not implemented")
        return -1
    }

    /**
     * Handlers receive ordinal() as Message.what, so reordering or inserting values changes the
     * numbers that receivers compare against.
     */
    enum class MessageType {
        EMPTY_WP_DATABASE, WP_LEITNER_PACK, WP_LEITNER_PACK_BY_TEXT, WP, WP_SEARCH, EMPTY_WP_LEITNER_PACK,
        ADD_LEITNER, REMOVE_LEITNER, UPDATE_LEITNER,
        PART, PART_WP_STAT,
        STATISTICS, UPDATE_STATISTICS, STATISTICS_LIST, TOTAL_LISTEN_TIME,
        COLLECTION_RECENT_LIST, MAIN_PAGE_PREVIEW_LIST, COLLECTION,
        BACKUP, BACKUP_DATE, BACKUP_PROGRESS, RESTORE, RESTORE_PROGRESS,
        PROVIDER_RESPONSE_ERROR, PROVIDER_VERSION_MISSMATCH, PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE,
        WP_DB_UPGRADE
    }

    /**
     * The ordinal of these values travels in arg1 of BACKUP and BACKUP_DATE messages.
     */
    enum class Errors { SERVER_CONNECTION, SERVER_BAD_RESPONSE }

    /**
     * Each value's ordinal picks one of the four single-thread executors. Tasks in the same pool
     * run one after another, and tasks in different pools may run at the same time.
     */
    internal enum class Pool { DATABASE, FILE, HPR_DOWNLOAD, LPR_DOWNLOAD }

    companion object {
        // //////////////////////////////////////////////////////////////////
        // Database manager
        // //////////////////////////////////////////////////////////////////

        var uri: Uri? = null

        /**
         * Maps task ids to their progress. Entries are added by submit on the caller's thread and
         * removed by DatabaseTask on an executor thread, hence the synchronized wrapper.
         */
        internal val tasks = Collections.synchronizedMap(HashMap<Int, TaskProgress>())

        /**
         * set always replaces current, max and msg, but changes visible only when a non-null value
         * is passed.
         */
        class TaskProgress(val name: String, val stringResId: Int, var visible: Boolean, var current: Int, var max: Int, var msg: String?) {
            fun set(current: Int, max: Int, msg: String?, visible: Boolean?) {
                this.current = current
                this.max = max
                this.msg = msg
                if (visible != null) {
                    this.visible = visible
                }
            }
        }

        /**
         * CheckSyncStat sets this before it submits the sync task, so a second call that arrives
         * while it is set returns at once; query also reads it.
         */
        @Volatile
        internal var syncInProgress: Boolean = false

        /**
         * Set on entry to UpdateCollection, which returns at once while it is true, so only one
         * collection update is queued at a time.
         */
        @Volatile
        internal var updateCollectionRunning: Boolean = false

        /**
         * Same guard as above, for UpdateWordDatabase.
         */
        @Volatile
        internal var UpdateWordDatabaseRunning: Boolean = false

        /**
         * While this is non-null, UploadBackup returns it instead of queuing another upload.
         */
        internal var uploadingBackupFuture: Future<out Any>? = null

        /**
         * Once true, DatabaseTask drops every task submitted with checkSync set, and submit starts
         * CheckSyncStat for such tasks when ZApplication.isBackground() is false.
         */
        @Volatile
        internal var newerAppMayExists = false

        /**
         * Task ids start at 0 and go up by one with each submit.
         */
        private var lastTaskId = 0

        /**
         * One executor per Pool value, in the same order as the ordinals.
         */
        private val executor = arrayOf<ExecutorService>(Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor())
        /**
         * checkSync doubles as DatabaseTask's willModifyDb flag. function receives a progress
         * callback taking (current, max, msg, visible). Exceptions thrown by function are caught
         * inside DatabaseTask, so the returned Future completes without an error.
         */
        internal fun submit(name: String, msgId: Int, progressBar: Boolean, checkSync: Boolean, pool: Pool = Pool.DATABASE, function: ((Int?, Int?, String?, Boolean?)->Unit)->Any?): Future<out Any>
        {
            try {
                // The sync task is queued on DATABASE before this task, so when this task also
                // uses that pool, it runs only after the sync.
                if (checkSync && newerAppMayExists && !ZApplication.isBackground())
                    CheckSyncStat(ZActivity.WeakBackgroundHandler)
                val taskId = lastTaskId++
                tasks.put(taskId, TaskProgress(name, msgId, progressBar, 0, 0, null))
                ELog.Log("db task: $name started $taskId")
                // Null current or max is stored as 0. Once DatabaseTask removes the entry, the ?.
                // turns further progress calls into no-ops.
                val onProgress: (Int?, Int?, String?, Boolean?) -> Unit = { current, max, msg, visible -> tasks[taskId]?.set(current ?: 0, max ?: 0, msg, visible) }
                val future = executor[pool.ordinal].submit(DatabaseTask(checkSync, name, taskId, function, onProgress))
                return future
            } catch (e: Exception) {
                // A failed submission, such as one rejected by the executor, is logged and
                // rethrown to the caller.
                ELog.Log("*** database manager fatal error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                throw e
            }
        }

        /**
         * Preference key of the change counter. DatabaseTask raises it before each modifying task
         * and rolls it back on failure, and the INFO query exports it.
         */
        internal var UPDATE_INDEX_KEY = "last_database_update_index"
        /**
         * These five objects are shared by the provider and the companion methods; most access
         * happens on executor threads.
         */
        internal val wpDatabase: WPDatabase = WPDatabase()
        internal val partDatabase: PartDatabase = PartDatabase()
        internal val statisticsDatabase: StatisticsDatabase = StatisticsDatabase()
        internal val leitnerDatabase: LeitnerDatabase = LeitnerDatabase()
        internal val collectionDatabase: CollectionDatabase = CollectionDatabase()

        /**
         * NONE is what MatchUri returns when nothing matches. BASE has an empty path, so it
         * matches only a bare authority.
         */
        internal enum class ProviderUris {
            NONE, INFO, WPS, LEITNER, LEITNER_STORE, STATISTICS, COLLECTIONS, PARTS, BASE;
        }

        /**
         * mapOf keeps insertion order, and MatchUri returns the first match. Each pattern must
         * match the whole string, so ".../leitner_store" matches LEITNER_STORE and never LEITNER,
         * because "/leitner" would have to end the string.
         */
        internal val uriPathes = mapOf(
                ProviderUris.INFO to "/info",
                ProviderUris.WPS to "/wps",
                ProviderUris.LEITNER to "/leitner",
                ProviderUris.LEITNER_STORE to "/leitner_store",
                ProviderUris.STATISTICS to "/statistics",
                ProviderUris.COLLECTIONS to "/collections",
                ProviderUris.PARTS to "/parts",
                ProviderUris.BASE to ""
        )
        /**
         * Builds one Regex per entry on every call. The pattern is any prefix, then AUTHORITY,
         * then the path. With no match it returns NONE.
         */
        private fun MatchUri(uri: String): ProviderUris {
            for (e in uriPathes.entries) {
                if (uri.matches(Regex(".*$AUTHORITY${e.value}"))) return e.key
            }
            return ProviderUris.NONE
        }

        // ///////// Shared task
        @Volatile
        internal var lastWpSearchTerm = ""

        /**
         * arg1 and arg2 default to 1. With a null handler the message is dropped without any
         * error.
         */
        internal fun SendMessage(handler: Handler?, type: MessageType, obj: Any?, arg1: Int = 1, arg2: Int = 1) {
            val message = Message()
            message.what = type.ordinal
            message.arg1 = arg1
            message.arg2 = arg2
            message.obj = obj
            handler?.sendMessage(message)
        }
        // ///////// // -- Shared task

        // ///////// PART

        internal fun SendPartMessage(handler: Handler, partID: Int, data: PartVariableData?, arg1: Int = 1, arg2: Int = 1) {
            // obj is an android.util.Pair of the part id and its data, which may be null.
            SendMessage(handler, MessageType.PART, Pair(partID, data), arg1, arg2)
        }

        // ///////// // -- PART

        // ///////// STATISTICS
        private fun SendStatisticsMessage(handler: Handler, time: Long, data: StatisticsData?, arg1: Int = 1, arg2: Int = 1) {
            SendMessage(handler, MessageType.STATISTICS, Pair(time, data), arg1, arg2)
        }
        // ///////// // -- STATISTICS

        // ///////// LEITNER
        class WPLeitnerPack(val wp: WPData?, val leitner: LeitnerData?)

        /**
         * obj is a Pair of the id and the WP/Leitner pack; the handler may be null.
         */
        internal fun SendWPLeitnerMessage(handler: Handler?, id: WPId, pack: WPLeitnerPack, arg1: Int = 1, arg2: Int = 1) {
            SendMessage(handler, MessageType.WP_LEITNER_PACK, Pair(id, pack), arg1, arg2)
        }
        // ///////// // -- LEITNER

        // ////////////////////////////////////////////////////////////////////////

        fun Initialize(context: Context) {

        }

        /**
         * Throws AssertionError if any helper's DATABASE_VERSION differs from the numbers
         * hard-coded here, so a schema change cannot go out without this check being revisited.
         */
        fun OpenDatabases(force: Boolean = false) {
            if (WPDatabaseHelper.DATABASE_VERSION != 4) throw AssertionError("Wrong provider version")
            if (PartDatabaseHelper.DATABASE_VERSION != 6) throw AssertionError("Wrong provider version")
            if (LeitnerDatabaseHelper.DATABASE_VERSION != 5) throw AssertionError("Wrong provider version")
            if (StatisticsDatabaseHelper.DATABASE_VERSION != 4) throw AssertionError("Wrong provider version")
            if (CollectionDatabaseHelper.DATABASE_VERSION != 1) throw AssertionError("Wrong provider version")
            // openingDBs is only ever set to true here, so without force only the first call
            // queues init. cachingWPs is reset so the next CacheWPsIfDidnt queues caching again,
            // after init on the same executor.
            if (force || !openingDBs) {
                ELog.PersistentLog("openning dbs")
                openingDBs = true
                submit("init", R.string.loading, true, false, function = OpenDatabasesAction)
                cachingWPs = false
            }
        }

        private var openingDBs: Boolean = false

        private var cachingWPs: Boolean = false

        /**
         * One-shot flag: the cache task is queued at most once until OpenDatabases resets it. It
         * runs on DATABASE after any queued init.
         */
        internal fun CacheWPsIfDidnt() {
            if (!cachingWPs) {
                cachingWPs = true
                submit("cache wps", R.string.loading, true, false, function = CacheWPsCallback)
            }
        }

        /**
         * Collects the provider authorities of other installed packages whose signature matches
         * this app's and whose authority alone matches AUTHORITY. The result is empty when no such
         * package exists.
         */
        fun GetFriendApps(): ArrayList<String> {
            val friendApps = ArrayList<String>()
            val packageManager = ZApplication.appContext.packageManager
            val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
            for (packageInfo in installedPackages) {
                if (packageInfo.packageName == ZApplication.appContext.packageName) continue
                if (packageInfo.providers == null) continue
                // a friend app is signed with this app's own key
                if (packageManager.checkSignatures(ZApplication.appContext.packageName, packageInfo.packageName) != PackageManager.SIGNATURE_MATCH) continue
                for (provider in packageInfo.providers) {
                    // A bare authority has no path, so only the BASE pattern can match it here.
                    if (provider != null && provider.authority != null && MatchUri(provider.authority) == ProviderUris.BASE)
                        friendApps.add(provider.authority)
                }
            }
            return friendApps
        }

        // use this function only to check to update database queries
        // TODO (improvement) apply stat check before main db access and inform the user of wait before opening each db
        fun CheckSyncStat(handler: Handler) {
            if (syncInProgress) return
            val friendApps = GetFriendApps()
            val resolver = ZApplication.appContext.contentResolver
            ELog.PersistentLog("start checking sync status $friendApps")
            if (friendApps.isNotEmpty()) {
                syncInProgress = true
                submit("syncing database", R.string.syncDatabase, true, false, function =
                        CheckSyncStatCallback(friendApps, resolver, handler)
                )
            }
        }

        /**
         * Fraction of a second carried between UpdateStatistics calls.
         */
        private var roundingTime: Float = 0.0f

        /**
         * Runs on the calling thread. It sets the shared uri field, queries the friend provider up
         * to three times with 100 ms pauses, and then overwrites the matching local table with the
         * cursor's rows, reporting progress through function.
         */
        internal fun SyncDB(authority: String, resolver: ContentResolver, name: ProviderUris, function: ((Int, Int, String?) -> Unit)?) {
            uri = Uri.parse("content://" + authority + uriPathes[name])
            var cursor: Cursor? = null
            // retry a few times until the provider answers
            for (i in 0..2) {
                cursor = resolver.query(uri, null, null, null, null)
                if (cursor != null)
                    break
                Thread.sleep(100)
            }
            // After three null cursors this throws to the caller; inside a DatabaseTask that ends
            // as a logged failure.
            if (cursor == null) throw NullPointerException()
            when (name) {
                ProviderUris.WPS -> {
                    wpDatabase.OverwriteData(WPDatabaseHelper.TABLE_WP, cursor, function)
                }
                ProviderUris.LEITNER -> {
                    leitnerDatabase.OverwriteData(LeitnerDatabaseHelper.TABLE_LEITNER, cursor, function)
                }
                ProviderUris.LEITNER_STORE -> {
                    leitnerDatabase.OverwriteData(LeitnerDatabaseHelper.TABLE_STORE, cursor, function)
                }
                ProviderUris.STATISTICS -> {
                    statisticsDatabase.OverwriteData(StatisticsDatabaseHelper.TABLE_STATISTICS, cursor, function)
                }
                ProviderUris.COLLECTIONS -> {
                    collectionDatabase.OverwriteData(CollectionDatabaseHelper.TABLE_COLLECTION, cursor, function)
                }
                ProviderUris.PARTS -> {
                    partDatabase.OverwriteData(PartDatabaseHelper.TABLE_PART, cursor, function)
                }
                else -> throw NotImplementedError("")
            }
            cursor.close()
        }

        fun RemoveAllDatabasesAndRestart() {
            // checkSync is false, so this runs even after newerAppMayExists is set, whereas
            // ClearDatabases below is dropped in that case.
            submit("removing databases", -1, false, false, function = RemoveAllDatabasesAndRestartAction)
        }

        fun ClearDatabases() {
            submit("clearing databases", -1, false, checkSync = true, function = ClearDatabasesCallback)
        }

        fun GetFeatureUseCount(): Array<Double> {
            // Each sum runs over all WpType keys, giving [white, yellow, comment].
            return arrayOf(wpDatabase.whiteCount.values.sum(), wpDatabase.yellowCount.values.sum(), wpDatabase.commentCount.values.sum())
        }

        /**
         * Decides whether UpdateWP and AddLeitner queue their work.
         */
        private fun CheckPurhaseForWPs(): Boolean {
            return PurchaseManager.GetCountLimitedFeaturesAvailablity()
        }

        // ////////////////////////////////////////////////////////////////////////
        // Database function used by add ons
        // ////////////////////////////////////////////////////////////////////////

        fun GetWPDatabaseVersion(): IntArray {
            // The WP version is a pair: major at index 0 and minor at index 1, as
            // IsDatabaseUptodate compares them.
            return wpDatabase.GetVersion()
        }

        fun GetPartDatabaseVersion(): Int {
            return partDatabase.GetVersion()
        }

        fun GetStatisticsDatabaseVersion(): Int {
            return statisticsDatabase.GetVersion()
        }

        fun GetLeitnerDatabaseVersion(): Int {
            return leitnerDatabase.GetVersion()
        }

        fun GetCollectionDatabaseVersion(): Int {
            return collectionDatabase.GetVersion()
        }

        fun EraseWPDatabase() {
            // These erase calls run directly on the caller's thread, not through an executor, so
            // they are not ordered with queued tasks.
            wpDatabase.erase()
        }

        fun ErasePartDatabase() {
            partDatabase.erase()
        }

        fun EraseStatisticsDatabase() {
            statisticsDatabase.erase()
        }

        fun EraseLeitnerDatabase() {
            leitnerDatabase.erase()
        }

        fun EraseCollectionDatabase() {
            collectionDatabase.erase()
        }

        fun CheckEmptyWPDatabase(handler: Handler) {
            // Caching is queued first on the same executor, so the check sees a filled cache.
            CacheWPsIfDidnt()
            submit("check empty wp database", -1, false, false, function = CheckEmptyWPDatabaseCallback(handler))
        }

        // ////////////////////////////////////////////////////////////////////////
        // -- Database function used by add ons
        // ////////////////////////////////////////////////////////////////////////

        // ////////////////////////////////////////////////////////////////////////////
        //region accessWords

        fun GetWPLeitnerList(ids: Array<WPId>?, handler: Handler) {
            // A null ids array shows as size 0 in the task name.
            CacheWPsIfDidnt()
            submit("get wp leitner list ${ids?.size ?: 0}", -1, false, false, function = GetWPLeitnerListAction(ids, handler))
        }

        fun GetWPByText(text: String, handler: Handler) {
            submit("get wp by text", -1, false, false, function = WpByTextTask(text, handler))
        }

        fun GetWPLeitnerByText(text: String, handler: Handler) {
            submit("get wp leitner by text", -1, false, false, function = WpLeitnerByTextTask(text, handler))
        }

        fun SearchWPByText(filter: String, handler: Handler) {
            // Stored before queuing, so the field always holds the newest filter; it is volatile
            // for reads from executor threads.
            lastWpSearchTerm = filter
            submit("search wp by text", -1, false, false, function = SearchWPByTextAction(filter, handler))
        }


        fun SetAllWPKnown(ids: Array<WPId>, handler: Handler) {
            // Submitted as a modifying task with a visible progress entry; it is dropped if
            // newerAppMayExists is set.
            submit("Set all known", R.string.markingRemainingBlues, true, true, function = SetAllWPKnownAction(ids, handler))

        }

        fun UpdateWP(wpData: WPData, handler: Handler?, overrideCheck: Boolean): Boolean {
            // Returns whether the update was queued. overrideCheck skips the purchase check.
            val activate = overrideCheck || CheckPurhaseForWPs()
            if (activate) {
                submit("wp update", -1, false, true, function = UpdateWPCallback(wpData, handler))
            }

            return activate
        }

        //endregion
        // //////////////////////////////////////////////// (access words)

        // //////////////////////////////////////////////////////////////////
        //region accessLeitner
        // //////////////////////////////////////////////////////////////////

        fun RobustDayDiff(d1: DateTime, d2: DateTime): Int {
            // Whole days between the two times, rounded half to even, so day lengths of 23 or 25
            // hours still count as 1. For example, 23 h gives 0.96, which becomes 1; 36 h gives
            // 1.5, which becomes 2; 60 h gives 2.5, which becomes 2.
            val hoursBetween = Hours.hoursBetween(d1, d2)
            return Math.rint((hoursBetween.hours / 24f).toDouble()).toFloat().toInt()
        }

        fun LeitnerRemainingTime(wpLeitner: WPLeitnerPack): Int {
            // Both dates use the Asia/Tehran zone, and "now" is cut to the start of the day.
            val now = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            val leitnerDate = DateTime(wpLeitner.leitner!!.date, DateTimeZone.forID("Asia/Tehran")).toDateTime()
            val nowTime = now.toDateTime()
            val diff = RobustDayDiff(leitnerDate, nowTime)
            // Interval is 2^(stat clamped between STAT_UNKNOWN and STAT_KNOWN, minus 1) days, less
            // the days elapsed. For example, if stat clamps to 3, the interval is 4; one day after
            // review, 3 remains. Negative results become 0. A null wp or leitner throws here.
            val nextTime = Math.pow(2.0, (Math.max(Math.min(wpLeitner.wp!!.stat, WPData.STAT_KNOWN), WPData.STAT_UNKNOWN).toDouble() - 1.0)) - diff
            return Math.max(nextTime, 0.0).toInt()
        }

        fun IsLeitnerAvailable(wordLeitner: WPLeitnerPack): Boolean {
            // The null checks come first, so LeitnerRemainingTime never sees a null pack.
            return wordLeitner.wp != null && wordLeitner.leitner != null && LeitnerRemainingTime(wordLeitner) <= 0
        }

        fun AddLeitner(id: WPId, address: String, sentence: String, handler: Handler): Boolean {
            val activate = CheckPurhaseForWPs()
            if (activate) {
                submit("add leitner", -1, false, true, function = AddLeitnerCallback(id, address, sentence, handler))
            }

            return activate
        }

        fun RemoveLeitner(wordID: WPId, fromLeitnerStore: Boolean, handler: Handler?) {
            submit("remove leitner", -1, false, true, function = RemoveLeitnerAction(wordID, fromLeitnerStore, handler))
        }

        fun UpdateLeitner(leitner: LeitnerData, handler: Handler?) {
            submit("update leitner", -1, false, true, function = UpdateLeitnerCallback(leitner, handler))
        }

        fun TransferLeitnerIfExist(primaryId: WPId, secondaryId: WPId, updateReview: Boolean) {
            // Runs synchronously on the caller's thread, so the main thread is refused outright.
            if (Looper.myLooper() == Looper.getMainLooper()) throw RuntimeException("transfer leitner should not be called from main thread")
            val baseLeitner = leitnerDatabase.GetLeitner(secondaryId)
            if (baseLeitner != null && updateReview) {
                val leitnerDate = baseLeitner.date
                val oldLeitner = leitnerDatabase.GetLeitner(primaryId)
                // With updateReview, primary keeps its own review date if it has one, else it
                // takes secondary's, and it always takes secondary's address and sentence. In
                // every case secondary's entry is removed afterwards.
                val date = oldLeitner?.date ?: leitnerDate
                leitnerDatabase.AddLeitner(primaryId, date, baseLeitner.address, baseLeitner.sentence)
            }
            leitnerDatabase.RemoveLeitner(secondaryId, false)
        }

        //endregion
        // //////////////////////////////////////////////// (accessLeitner)

        // //////////////////////////////////////////////////////////////////
        //region accessPart
        // //////////////////////////////////////////////////////////////////

        fun GetParts(appNum: Int, parts: IntArray, handler: Handler) {
            submit("get parts", -1, false, false, function = PartsLoadTask(appNum, parts, handler))
        }

        //endregion
        // //////////////////////////////////////////////// (accessPart)

        // //////////////////////////////////////////////////////////////////
        //region accessStatistics
        // //////////////////////////////////////////////////////////////////

        internal fun GetOrCreateStatistics(): StatisticsData? {
            // Statistics rows are keyed by the start-of-day millis in Asia/Tehran. A missing row
            // for today is created with the first two totals from GetTotalWPStat.
            var now = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            var st = statisticsDatabase.GetStatistics(now.millis)
            if (st == null) {
                val totalCount = wpDatabase.GetTotalWPStat()
                st = statisticsDatabase.AddStatistics(now.millis, totalCount[0], totalCount[1])
            }
            return st
        }

        fun UpdateStatistics(appNum: Int, partIDs: IntArray, seconds: Float, listenedShare: Float, playerPos: Long, handler: Handler?) {
            // carry the fractional seconds over to the next update
            var roundedSeconds = seconds
            // For example, 2.7 s with 0.6 s carried gives 3.3, so 3 whole seconds are reported and
            // 0.3 is carried. roundedSeconds still holds the fraction when passed on.
            roundedSeconds += roundingTime
            roundingTime = roundedSeconds % 1
            val wholeSeconds = Math.floor(roundedSeconds.toDouble()).toInt()
            // Handler() binds to the current thread's Looper and throws without one, so this
            // method, GetCollection, UpdateWordDatabase and UpdateCollection need a Looper thread.
            val handlerNOP = Handler()
            submit("update statistics", -1, false, true, function =
                    UpdateStatisticsCallback(appNum, wholeSeconds, partIDs, listenedShare, playerPos, roundedSeconds, handler, handlerNOP)
            )
        }

        fun ReduceAllStatisticsWC(whiteCountList: Map<WPId.WpType, Double>, yellowCountList: Map<WPId.WpType, Double>) {
            submit("reduce statistics", -1, false, true, function = ReduceAllStatisticsWCAction(whiteCountList, yellowCountList))
        }

        fun GetStatistics(time: Long, handler: Handler) {
            // obj is a Pair of the time and the row, and the row is null when no statistics exist
            // for that time.
            submit("get statistics", -1, false, false, function = { SendStatisticsMessage(handler, time, statisticsDatabase.GetStatistics(time)) })
        }

        fun GetTodayStatistics(handler: Handler) {
            val now = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()
            GetStatistics(now.millis, handler)
        }

        fun GetAllStatistics(handler: Handler) {
            submit("get statistics", -1, false, false, function = { SendMessage(handler, MessageType.STATISTICS_LIST, statisticsDatabase.GetAllStatistics()) })
        }

        fun GetTotalLstn(handler: Handler) {
            submit("get total lstn", -1, false, false, function = {
                // the total in seconds, in the message's data as RatingDialog reads it
                handler.sendMessage(Message.obtain(handler, MessageType.TOTAL_LISTEN_TIME.ordinal).apply { data.putDouble("value", statisticsDatabase.GetTotalLstn().toDouble()) })
            })
        }

        fun GetStudyDurationGoal(): Int {
            val pref = SettingsManager.userPreferences
            val lastDuration = pref.getInt("pref_study_duration_goal", 20)
            // The stored setting, 20 by default, passes through ConvertStudyGoalValue, and the
            // result is multiplied by 60, turning minutes into seconds.
            return SettingsManager.ConvertStudyGoalValue(lastDuration) * 60
        }

        //endregion
        // //////////////////////////////////////////////// (accessStatistics)

        // //////////////////////////////////////////////////////////////////
        //region accessCollection
        // //////////////////////////////////////////////////////////////////

        fun GetCollectionRecentList(appNum: Int? = null, handler: Handler) {
            submit("get recent collections", -1, false, false, function = CollectionRecentListTask(appNum, handler))
        }

        /**
         * Reading this before the first GetCollectionPreviewList call throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var collectionListFile: File
        fun GetCollectionPreviewList(appNum: Int, handler: Handler, query: String = "") {
            // The name is "cpl" plus appNum, plus "_" and the hex hashCode of the query when the
            // query is not empty. For example, appNum 3 with an empty query gives "cpl3". Each
            // call overwrites this shared field.
            collectionListFile = File(ZApplication.appContext.filesDir, "cpl" + appNum + (if (query.isEmpty()) "" else "_" + Integer.toHexString(query.hashCode())))
            val parseFunction = CollectionPreviewParser(appNum)
            // Runs on a new plain thread, not on an executor, so it has no TaskProgress entry and
            // is not ordered with database tasks.
            thread(block =
            CollectionPreviewListTask(handler, parseFunction, appNum, query))
        }
        fun AddCollectionToDb(data: PartData.PartCommon, isNew: Boolean = true) {
            // The second argument is the inverse of isNew.
            submit("adding collection to db", -1, false, true, function = { collectionDatabase.AddCollection(data, !isNew) })
        }

        fun RemoveCollection(appNum: Int, id: Int) {
            submit("remove collection from db", -1, false, true, function = RemoveCollectionAction(appNum, id))
        }

        fun DownloadAndCacheCollection(appNum: Int, id: Int, handler: Handler? = null) {
            // Downloads use the low-priority pool, so they do not wait behind database tasks.
            submit("download collection", R.string.downloading, true, pool = Pool.LPR_DOWNLOAD, checkSync = false, function = CollectionDownloadAction(appNum, id, handler))
        }

        fun GetCollection(appNum: Int, id: Int, handler: Handler) {
            val handlerNOP = Handler()
            submit("get collection", -1, false, pool = Pool.FILE, checkSync = false, function = CollectionLoadAction(appNum, id, handler, handlerNOP))
        }
        //endregion
        // //////////////////////////////////////////////// (accessCollection)

        // //////////////////////////////////////////////////////////////////
        //region accessMainPage
        // //////////////////////////////////////////////////////////////////

        fun GetPartKnownWordStat(parts: Array<PartData.Part>, handler: Handler) {
            // Caching is queued before the stat task on the same executor.
            CacheWPsIfDidnt()
            submit("get word stat", -1, false, false, function = PartKnownWordStatTask(parts, handler))
        }

        fun CheckForUpdate(handler: Handler) {
            val prefs = SettingsManager.appPreferences
            val lastCheckTime = prefs.getInt("last_check_for_update", 0)
            // Runs at most once per 18 hours (64800 s), in epoch seconds stored as Int. The new
            // time is committed before starting, so calls within the window do nothing.
            if (System.currentTimeMillis() / 1000 - lastCheckTime > 60 * 60 * 18) {
                prefs.edit().putInt("last_check_for_update", (System.currentTimeMillis() / 1000).toInt()).commit()
                UpdateWordDatabase(handler)
                UpdateCollection(function = CheckForUpdateAction)
            }
        }
        //endregion
        // //////////////////////////////////////////////// (accessMainPage)

        // //////////////////////////////////////////////////////////////////
        //region update word db
        // //////////////////////////////////////////////////////////////////

        fun IsDatabaseUptodate(dbName: Int): Boolean {
            // Up to date when the installed major is higher, or the majors are equal and the
            // installed minor is at least the new one. For example, installed [4,2] against [4,3]
            // gives false.
            val wpDbVersion = wpDatabase.GetVersion()
            val newDbVersion = DatabaseUtil.GetDbVersion(dbName)
            if (wpDbVersion[0] > newDbVersion[0])
                return true
            else if (wpDbVersion[0] == newDbVersion[0] && wpDbVersion[1] >= newDbVersion[1])
                return true
            return false
        }

        /**
         * Given a db, its int version is split into the same major/minor pair. A lower local major
         * gives UPGRADE. A higher local major or a lower minor gives UPDATE. For example, [4,1]
         * against [4,3] gives UPDATE, and [4,3] against [4,1] gives OK.
         */
        fun UpdateWordDatabaseRequired(dbName: Int, db: SQLiteDatabase? = null): Int {
            val wpDbVersion = if (db == null) wpDatabase.GetVersion()
            else DatabaseUtil.GetDbVersion(db.version)
            val dbVersion = DatabaseUtil.GetDbVersion(dbName)
            if (wpDbVersion[0] < dbVersion[0])
                return WDB_UPGRADE
            else if (wpDbVersion[0] > dbVersion[0] || wpDbVersion[1] < dbVersion[1])
                return WDB_UPDATE
            return WDB_OK
        }

        const val WDB_OK = 0
        const val WDB_UPDATE = 1
        const val WDB_UPGRADE = 3
        fun UpdateWordDatabase(handler: Handler) {
            // Guard flag, set before queuing. The check runs on HPR_DOWNLOAD, in parallel with
            // database tasks.
            if (UpdateWordDatabaseRunning) return
            UpdateWordDatabaseRunning = true
            val handlerNOP = Handler()
            submit("checking word db version", R.string.updateWordDatabase, true, pool = Pool.HPR_DOWNLOAD, checkSync = false, function = UpdateWordDatabaseCallback(handler, handlerNOP))
        }

        //endregion
        // //////////////////////////////////////////////// (update word db)

        // //////////////////////////////////////////////////////////////////
        //region update collection
        // //////////////////////////////////////////////////////////////////

        fun UpdateCollection(appNum: Int? = null, collectionIds: IntArray? = null, function: (() -> Unit)? = null) {
            // The checksum callback is built here on the caller's thread around handlerNOP and
            // handed to the action, which runs on DATABASE.
            if (updateCollectionRunning) return
            updateCollectionRunning = true
            val handlerNOP = Handler()
            val checkCollectionChecksums = CheckCollectionChecksumsCallback(handlerNOP, function)

            submit("getting collection's checksums", -1, false, pool = Pool.DATABASE,
                    checkSync = false, function = UpdateCollectionAction(appNum, collectionIds, handlerNOP, checkCollectionChecksums))
        }

        //endregion
        // //////////////////////////////////////////////// (update collection)

        // //////////////////////////////////////////////////////////////////
        //region backup files
        // //////////////////////////////////////////////////////////////////

        fun UploadBackup(handler: Handler?, initiatedAutomatically: Boolean = false): Future<out Any>? {

            // At most one upload is queued while the stored future is set. The callback receives
            // true for uploads the user started.
            if (uploadingBackupFuture == null) {
                uploadingBackupFuture = submit("uploading backup", R.string.backup, true, checkSync = false, pool = Pool.LPR_DOWNLOAD, function = UploadBackupCallback(!initiatedAutomatically, handler))
                return uploadingBackupFuture
            } else {
                return uploadingBackupFuture
            }
        }


        fun DownloadBackup(handler: Handler): Future<out Any>? {
            // Unlike UploadBackup, every call queues a new download.
            return submit("downloading backup", R.string.restore, true, checkSync = false, pool = Pool.LPR_DOWNLOAD, function = BackupDownloadAction(handler))
        }


        fun GetLastBackup(handler: Handler) {
            // Runs through NetworkIO directly, outside the executors and the tasks map.
            NetworkIO("backup version", "backup.php", "GET", returnType = NetworkIO.RETURN_BYTE_ARRAY,
                    getParameters = hashMapOf("request" to "version"),
                    onFinish = { success, rs ->
                        // the answer has the form of the upload's: {stat, time}
                        val time = try { JSONObject(String(rs, Charsets.UTF_8)).takeIf { it.getBoolean("stat") }?.getLong("time") } catch (e: JSONException) { null }
                        SendMessage(handler, MessageType.BACKUP_DATE, time, (if (success) Errors.SERVER_BAD_RESPONSE else Errors.SERVER_CONNECTION).ordinal)
                    }).Start()
        }

        /**
         * Zips the five database files into backup.zip in the databases folder and returns that
         * file. Zip errors are logged and rethrown.
         */
        internal fun GetBackup(): File {
            val wordDb = ZApplication.appContext.getDatabasePath(WPDatabase.GetDBName())
            val partDb = ZApplication.appContext.getDatabasePath(PartDatabase.GetDBName())
            val statDb = ZApplication.appContext.getDatabasePath(StatisticsDatabase.GetDBName())
            val leitDb = ZApplication.appContext.getDatabasePath(LeitnerDatabase.GetDBName())
            val collDb = ZApplication.appContext.getDatabasePath(CollectionDatabase.GetDBName())
            val backupPath = ZApplication.appContext.getDatabasePath("backup.zip")
            try {
                FileManager.Zip(arrayOf(wordDb.absolutePath, partDb.absolutePath, statDb.absolutePath, leitDb.absolutePath, collDb.absolutePath), backupPath.absolutePath)
            } catch (e: Exception) {
                ELog.Log("*** compressing backup error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                throw e
            }
            return backupPath
        }

        /**
         * On stat true, this stores the device's current time in seconds (not the server's time),
         * resets studyTimeFromLastBackup, and sends BACKUP with the server time. Otherwise, or on
         * any parse error, it sends BACKUP with null and SERVER_BAD_RESPONSE.
         */
        fun UploadBackup(rs: ByteArray, handler: Handler?) {
            try {
                val res = String(rs, Charsets.UTF_8)
                val obj = JSONObject(res)
                if (obj.getBoolean("stat")) {
                    val time = obj.getLong("time")
                    SettingsManager.appPreferences.edit().putLong("lastBackupDate", System.currentTimeMillis() / 1000).commit()
                    SettingsManager.appPreferences.edit().putInt("studyTimeFromLastBackup", 0).commit()
                    if (handler != null)
                        SendMessage(handler, MessageType.BACKUP, time)
                } else {
                    if (handler != null)
                        SendMessage(handler, MessageType.BACKUP, null, Errors.SERVER_BAD_RESPONSE.ordinal)
                    ELog.Log("*** onFinish backup server error ***")
                    ELog.Log("    please check server log")
                }
            } catch (e: Exception) {
                if (handler != null)
                    SendMessage(handler, MessageType.BACKUP, null, Errors.SERVER_BAD_RESPONSE.ordinal)
                ELog.Log("*** onFinish backup error ***")
                ELog.Log(String(rs, Charsets.UTF_8))
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }

        /**
         * Progress goes out as RESTORE_PROGRESS with step/4 in arg1/arg2. Each extracted database
         * is opened read-only only to read its version. Failures end as a RESTORE message with -1
         * to -5 in both args.
         */
        fun RestoreBackup(backupPath: String, handler: Handler) {
            try {
                SendMessage(handler, MessageType.RESTORE_PROGRESS, null, 1, 4)
                FileManager.Unzip(backupPath, ZApplication.appContext.filesDir.absolutePath)
                // The zip is removed before any version check, so a rejected backup needs to be
                // downloaded again.
                File(backupPath).delete()

                SendMessage(handler, MessageType.RESTORE_PROGRESS, null, 2, 4)
                val wordNewDatabase = File(ZApplication.appContext.filesDir, WPDatabase.GetDBName())
                val partNewDatabase = File(ZApplication.appContext.filesDir, PartDatabase.GetDBName())
                val statisticsNewDatabase = File(ZApplication.appContext.filesDir, StatisticsDatabase.GetDBName())
                val leitnerNewDatabase = File(ZApplication.appContext.filesDir, LeitnerDatabase.GetDBName())
                val collectionNewDatabase = File(ZApplication.appContext.filesDir, CollectionDatabase.GetDBName())
                val wordDbTest = if (wordNewDatabase.exists()) SQLiteDatabase.openDatabase(wordNewDatabase.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) else null
                val partDbTest = if (partNewDatabase.exists()) SQLiteDatabase.openDatabase(partNewDatabase.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) else null
                val statisticsDbTest = if (statisticsNewDatabase.exists()) SQLiteDatabase.openDatabase(statisticsNewDatabase.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) else null
                val leitnerDbTest = if (leitnerNewDatabase.exists()) SQLiteDatabase.openDatabase(leitnerNewDatabase.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) else null
                val collectionDbTest = if (collectionNewDatabase.exists()) SQLiteDatabase.openDatabase(collectionNewDatabase.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) else null

                // For WP only the major version counts, so a backup with a newer minor is
                // accepted. The other databases compare their whole int version.
                val wordIsNewTest = wordDbTest != null && DatabaseUtil.GetDbVersion(wordDbTest.version)[0] > GetWPDatabaseVersion()[0]
                val partIsNewTest = partDbTest != null && partDbTest.version > GetPartDatabaseVersion()
                val statisticsIsNewTest = statisticsDbTest != null && statisticsDbTest.version > GetStatisticsDatabaseVersion()
                val leitnerIsNewTest = leitnerDbTest != null && leitnerDbTest.version > GetLeitnerDatabaseVersion()
                val collectionIsNewTest = collectionDbTest != null && collectionDbTest.version > GetCollectionDatabaseVersion()
                if (wordIsNewTest || partIsNewTest || statisticsIsNewTest || leitnerIsNewTest || collectionIsNewTest) {
                    // A rejected backup sends a string resource as obj with progress 1/3, closes
                    // every opened file and ends with RESTORE -1.
                    SendMessage(handler, MessageType.RESTORE_PROGRESS, R.string.dbVersionNewerThanApp, 1, 3)
                    ELog.Log("*** uncompatible backup version error ***")
                    wordDbTest?.close()
                    partDbTest?.close()
                    statisticsDbTest?.close()
                    leitnerDbTest?.close()
                    collectionDbTest?.close()
                    ELog.Log("*** restoring backup (DBmgr) error ***")
                    ELog.Log("db version check error word:%b part:%b stat:%b leit:%b".format(Locale.ENGLISH, wordIsNewTest, partIsNewTest, statisticsIsNewTest, leitnerIsNewTest))
                    SendMessage(handler, MessageType.RESTORE, null, -1, -1)
                    return
                }
                SendMessage(handler, MessageType.RESTORE_PROGRESS, null, 3, 4)
                if (wordDbTest != null) {
                    wordDbTest.close()
                    // The file is copied under the name from GetBackupDbName, not over the live
                    // database, and the extracted copy is then deleted.
                    val wordDb = ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(WPDatabase.GetDBName()))
                    FileManager.CopyFile(wordNewDatabase, wordDb)
                    wordNewDatabase.delete()
                } else EraseWPDatabase()
                if (partDbTest != null) {
                    partDbTest.close()
                    val partDb = ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(PartDatabase.GetDBName()))
                    FileManager.CopyFile(partNewDatabase, partDb)
                    partNewDatabase.delete()
                } else ErasePartDatabase()
                if (statisticsDbTest != null) {
                    statisticsDbTest.close()
                    val statisticsDb = ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(StatisticsDatabase.GetDBName()))
                    FileManager.CopyFile(statisticsNewDatabase, statisticsDb)
                    statisticsNewDatabase.delete()
                } else EraseStatisticsDatabase()
                if (leitnerDbTest != null) {
                    leitnerDbTest.close()
                    val leitnerDb = ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(LeitnerDatabase.GetDBName()))
                    FileManager.CopyFile(leitnerNewDatabase, leitnerDb)
                    leitnerNewDatabase.delete()
                } else EraseLeitnerDatabase()
                if (collectionDbTest != null) {
                    collectionDbTest.close()
                    val collectionDb = ZApplication.appContext.getDatabasePath(DatabaseUtil.GetBackupDbName(CollectionDatabase.GetDBName()))
                    FileManager.CopyFile(collectionNewDatabase, collectionDb)
                    collectionNewDatabase.delete()
                } else EraseCollectionDatabase()

                // Success is obj true, with both args left at the default of 1.
                SendMessage(handler, MessageType.RESTORE, true)
            } catch (e: SQLFeatureNotSupportedException) {
                ELog.Log("*** restoring backup (DBmgr) error -2***")
                SendMessage(handler, MessageType.RESTORE, null, -2, -2)
            } catch (e: JSONException) {
                ELog.Log("*** restoring backup (DBmgr) error -3***")
                ELog.Log(EelException.GetErrorInfo(e))
                SendMessage(handler, MessageType.RESTORE, null, -3, -3)
            } catch (e: IOException) {
                ELog.Log("*** restoring backup (DBmgr) error -4***")
                ELog.Log(EelException.GetErrorInfo(e))
                SendMessage(handler, MessageType.RESTORE, null, -4, -4)
            } catch (e: Exception) {
                ELog.Log("*** restoring backup (DBmgr) error -5***")
                ELog.Log(EelException.GetErrorInfo(e))
                SendMessage(handler, MessageType.RESTORE, null, -5, -5)
            }
        }
        //endregion
        // //////////////////////////////////////////////// (backup files)

        class DatabaseNeedUpgradeException(string: String) : RuntimeException(string)
    }
}
