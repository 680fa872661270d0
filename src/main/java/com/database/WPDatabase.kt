/*
 * Keeps a local SQLite table of entries keyed by (id, type), each with text, stat and comment,
 * plus an in-memory map of them and running per-type counts of known, unknown and commented
 * entries. Open must run first: it restores a backup file, copies a bundled file from app assets
 * if none exists, opens the helper and migrates any older database file. Initialize then loads
 * every row into the map and rebuilds the counts. Reads by id come from the map, while UpdateWP
 * writes both the map and the table and adjusts the counts; UpdateDatabase merges a newer file of
 * the same major version, keeping user stat and comments.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.talvelio.common.util.FileManager
import java.io.FileOutputStream
import java.sql.SQLFeatureNotSupportedException
import kotlin.math.max
import kotlin.math.pow

class WPDatabase : BaseDatabase() {
    companion object {
        /**
         * Delegates to the helper, so the name used here for the backup, the asset copy and file
         * deletion is the one the helper opens.
         */
        fun GetDBName(): String {
            return WPDatabaseHelper.GetDBName()
        }
    }

    /**
     * Created in Open; Close and RemoveFile use it, so they must not run before Open.
     */
    private lateinit var dbHelper: WPDatabaseHelper

    /**
     * Cache of all rows keyed by (id, type), filled by Initialize and replaced by a new map at the
     * end of UpdateDatabase; the annotation covers the reference swap, not changes inside the map.
     */
    @Volatile
    private lateinit var wps: HashMap<WPId, WPData>

    /**
     * Per-type number of entries whose IsKnown is true; rebuilt in GetAllWPs and moved by the
     * deltas in UpdateWP.
     */
    var whiteCount = WPId.EmptyWpTypeMap(0.0)
        private set
    /**
     * Per-type number of entries whose IsUnknown is true, kept alongside the known count.
     */
    var yellowCount = WPId.EmptyWpTypeMap(0.0)
        private set
    /**
     * Per-type number of entries with a non-blank comment; GetTotalWPStat does not return it.
     */
    var commentCount = WPId.EmptyWpTypeMap(0.0)
        private set

    override fun Open(context: Context) {
        // restore the database from the backup if one exists
        val backup_f = context.getDatabasePath(DatabaseUtil.GetBackupDbName(GetDBName()))
        val db_f = context.getDatabasePath(GetDBName())

        // A leftover backup replaces the live file before anything opens it. The helper is closed
        // first so no open handle points at the file being overwritten, and any failure there is
        // ignored.
        if (backup_f.exists()) {
            try {
                dbHelper.close()
            } catch (e: Exception) {
            }

            ELog.Log("Restore w database")
            FileManager.CopyFile(backup_f, db_f)
            // Deleting the backup after copying stops the same restore from running on the next
            // Open.
            backup_f.delete()
        }

        // copy the database from assets
        if (!db_f.exists()) {
            // Runs only when no file exists, so a restored or already used database is never
            // overwritten by the bundled copy; a failed copy is only logged and opening continues.
            try {
                val assets = context.assets
                val istr = assets.open(GetDBName())
                val ostr = FileOutputStream(db_f)

                istr.copyTo(ostr)

                ostr.flush()
                istr.close()
                ostr.close()
            } catch (e: Exception) {
                ELog.Log("*** base wp database copy error ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
        }

        // PreInitialize runs before the helper is built, and writableDatabase is fetched only
        // after Initialize; the upgrade below needs both database and GetOldDB ready.
        WPDatabaseHelper.PreInitialize(context)
        dbHelper = WPDatabaseHelper(context)
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        opened = true

        // handle database upgrade/downgrade
        val oldDbFile = dbHelper.GetOldDB()
        if (oldDbFile.exists()) {
            ELog.Log("Upgrading w database")
            val oldDb = SQLiteDatabase.openDatabase(
                oldDbFile.absolutePath,
                null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS
            )
            // GetDbVersion splits each version so that index 0 is compared as the major part and
            // index 1 as the minor part.
            val oldVersion = DatabaseUtil.GetDbVersion(oldDb.version)
            val newVersion = DatabaseUtil.GetDbVersion(database.version)

            // Cases are checked in order: a higher old major, or an equal major with a higher old
            // minor, throws; an equal or higher old major then needs nothing; only a lower old
            // major changes the schema. Example: old 3.x to new 4.y runs the type step below but
            // not the pronunciation step, while old 2.x runs both.
            when {
                oldVersion[0] > newVersion[0] -> throw SQLFeatureNotSupportedException("cannot downgrade")
                oldVersion[0] == newVersion[0] && oldVersion[1] > newVersion[1] -> throw SQLFeatureNotSupportedException(
                    "cannot downgrade"
                )
                oldVersion[0] >= newVersion[0] -> {
                    // nothing is needed
                }
                oldVersion[0] < newVersion[0] -> {
                    // upgrading
                    database.beginTransaction()

                    // for database version 0.2 move the part table into a separate file
                    // (this is done before the other updates)
                    if (oldVersion[0] == 0 && oldVersion[1] == 2) {
                        // The whole old file is copied to the old-file path of the part database
                        // before the part table is dropped from this one, so the part rows remain
                        // only in that copy.
                        val partDbFile = context.getDatabasePath(
                            DatabaseUtil.GetOldDbName(
                                PartDatabaseHelper.GetDBName()
                            )
                        )
                        FileManager.CopyFile(oldDbFile, partDbFile)
                        dbHelper.RemovePartTable(database)
                    }

                    // for database version of 2 or below
                    // add pronunciation
                    if (oldVersion[0] <= 2) {
                        // Existing rows get 15 because the new column is NOT NULL with that
                        // default.
                        database.execSQL("ALTER TABLE words ADD COLUMN pronunciation INTEGER NOT NULL DEFAULT 15")
                    }

                    // for database version of 3 or below
                    // add types
                    if (oldVersion[0] <= 3) {
                        database.execSQL("ALTER TABLE words ADD COLUMN type INTEGER NOT NULL DEFAULT 1;")
                        // SQLite's ALTER TABLE cannot change the primary key or collation, so the
                        // table is rebuilt: renamed aside, recreated as wps with an (id, type) key
                        // and case-insensitive text, filled from the old rows with word copied
                        // into text, then the old copy dropped. Every migrated row has type 1 from
                        // the column default.
                        database.execSQL("ALTER TABLE words RENAME TO _wps_old;")
                        database.execSQL("CREATE TABLE wps (id INTEGER NOT NULL, type INTEGER NOT NULL, text TEXT NOT NULL COLLATE NOCASE, stat INTEGER NOT NULL, comment TEXT NOT NULL, PRIMARY KEY (id, type));")
                        database.execSQL("INSERT INTO wps (id, type, text, stat, comment) SELECT id, type, word, stat, comment FROM _wps_old;")
                        database.execSQL("drop table IF EXISTS _wps_old;")
                    }

                    // Marking success before endTransaction commits; without it endTransaction
                    // rolls back every step.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                }
                else -> {
                }
            }
            // The old file is deleted after migration so this branch runs once; a downgrade
            // exception above leaves it in place.
            oldDb.close()
            oldDbFile.delete()
        }
    }

    override fun Initialize(progress: ((index: Int, totalItem: Int, additional: String?) -> Unit)?) {
        // Must follow Open; replaces the cache and resets all three counts through GetAllWPs.
        wps = GetAllWPs(progress)
    }

    private fun GetAllWPs(progress: ((index: Int, totalItem: Int, additional: String?) -> Unit)?): HashMap<WPId, WPData> {
        // Reads every column of every row with no filter or order.
        val cursor = database.query(
            WPDatabaseHelper.TABLE_WP,
            null,
            null, null, null, null, null
        )

        val wps = HashMap<WPId, WPData>(cursor.count)

        // Statistics
        whiteCount = WPId.EmptyWpTypeMap(0.0)
        yellowCount = WPId.EmptyWpTypeMap(0.0)
        commentCount = WPId.EmptyWpTypeMap(0.0)

        var index = 0
        val total = cursor.count
        // Progress starts at 0 and is then reported every 500 rows, so a table of 1200 rows
        // reports 0, 500 and 1000 but never 1200.
        progress?.invoke(0, total, null)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val wp = CursorToWP(cursor)
            wps[wp.id] = wp

            ++index
            if (index % 500 == 0) {
                progress?.invoke(index, total, null)
            }

            if (wp.IsKnown()) whiteCount[wp.id.type] = whiteCount.getValue(wp.id.type) + 1
            if (wp.IsUnknown()) yellowCount[wp.id.type] = yellowCount.getValue(wp.id.type) + 1
            // isBlank means a comment of only whitespace is not counted, matching the blank test
            // UpdateWP uses.
            if (!wp.comment.isBlank()) commentCount[wp.id.type] = commentCount.getValue(wp.id.type) + 1

            cursor.moveToNext()
        }
        cursor.close()

        return wps
    }

    /**
     * Looks up by text in the table, not the cache, and returns only the first matching row. The
     * row is put into the cache if its key is absent, and that same object is returned, so caller
     * changes to a newly cached entry reach the cache, unlike GetWP by id.
     */
    fun GetWP(text: String): WPData? {
        val cursor = database.query(
            WPDatabaseHelper.TABLE_WP,
            null,
            "${WPDatabaseHelper.COLUMN_TEXT} = ? ",
            arrayOf(text),
            null,
            null,
            null
        )

        cursor.moveToFirst()
        if (cursor.isAfterLast) {
            cursor.close()
            return null
        }

        val wp = CursorToWP(cursor)
        if (wps[wp.id] == null) {
            wps[wp.id] = wp
        }

        cursor.close()
        return wp
    }

    /**
     * Reads only the cache, so it must follow Initialize; it returns a separate object, which lets
     * UpdateWP compare the caller's edited copy with the cached one.
     */
    fun GetWP(id: WPId): WPData? {
        val wp = wps[id]
        return if (wp != null)
            WPData(wp) // clone
        else
            null
    }

    /**
     * Column indexes are looked up by name for each row; text is lowercased, so every cached and
     * returned text is lowercase, and the stored type value becomes a WpType through
     * ValueToWpType.
     */
    private fun CursorToWP(cursor: Cursor): WPData {
        val id = cursor.getInt(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_ID))
        val wordtype = cursor.getInt(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_TYPE))
        val text = cursor.getString(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_TEXT)).toLowerCase()

        val wp = WPData(WPId(id, WPId.ValueToWpType(wordtype)), text)

        val comment = cursor.getString(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_COMMENT))
        wp.comment = comment

        val stat = cursor.getInt(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_STAT))
        wp.stat = stat

        return wp
    }

    /**
     * Compares the cached entry with the given one to derive count deltas, then caches the given
     * object and writes stat and comment to the table. Returns known delta, unknown delta and
     * coins; the comment delta only moves commentCount. A key missing from the cache returns three
     * zeros and writes nothing.
     */
    fun UpdateWP(wp: WPData): Array<Double> {
        val id = wp.id
        val wp_old = wps[id]
        if (wp_old == null) {
            Log.e("eel", "*** wrong wp has been updated. this is normally an exception ***")
            return arrayOf(0.0, 0.0, 0.0)
        }
        val oldStat = wp_old.stat
        val newStat = wp.stat


        var wdif = 0
        var ydif = 0
        var cdif = 0
        var tcoin = 0.0

        // the stat is changed?
        if (oldStat != newStat) {
            // counts changed
            if (oldStat == WPData.STAT_KNOWN) {
                // was known, now not known
                --wdif
            } else if (oldStat != WPData.STAT_UNSEEN && newStat == WPData.STAT_KNOWN) {
                // was unknown, now it is known
                --ydif
            }
            if (newStat == WPData.STAT_KNOWN) {
                // now known
                ++wdif
            } else if (oldStat == WPData.STAT_UNSEEN || oldStat == WPData.STAT_KNOWN) {
                // was known or unseen, now it is not known
                ++ydif
            }

            // Coins are earned only when the stat rises; reaching known from unseen earns nothing,
            // from any other stat earns 1, and any other rise earns 2^(newStat-6), e.g. a new stat of 7
            // earns 2.
            if (newStat > oldStat) {
                when (newStat) {
                    WPData.STAT_KNOWN ->
                        when (oldStat) {
                            WPData.STAT_UNSEEN -> {
                                // nothing
                            }
                            else -> tcoin += 1.0
                        }
                    else -> tcoin += 2.0.pow(newStat - 6)
                }
            }
        }
        // comment is changed?
        if (wp.comment.isBlank() != wp_old.comment.isBlank()) {
            cdif += if (wp.comment.isBlank()) -1 else 1
        }

        whiteCount[wp.id.type] = whiteCount.getValue(wp.id.type) + wdif
        yellowCount[wp.id.type] = yellowCount.getValue(wp.id.type) + ydif
        commentCount[wp.id.type] = commentCount.getValue(wp.id.type) + cdif

        // The caller's object becomes the cached one, so later changes to it bypass the count
        // updates above.
        wps[id] = wp
        UpdateWPOnDb(wp, false)

        return arrayOf(
            wdif.toDouble(),
            ydif.toDouble(),
            tcoin
        ) // array of changes happened in whites and yellows and profit incoming
    }

    /**
     * Inserts a full row; it touches neither the cache nor the counts, which UpdateDatabase
     * handles through its temporary map.
     */
    private fun AddWP(wp: WPData) {
        val values = ContentValues()
        values.put(WPDatabaseHelper.COLUMN_ID, wp.id.id)
        values.put(WPDatabaseHelper.COLUMN_TYPE, wp.id.type.v)
        values.put(WPDatabaseHelper.COLUMN_TEXT, wp.text)
        values.put(WPDatabaseHelper.COLUMN_COMMENT, wp.comment)
        values.put(WPDatabaseHelper.COLUMN_STAT, wp.stat)

        database.insert(WPDatabaseHelper.TABLE_WP, null, values)
    }

    /**
     * Deletes by the (id, type) primary key written into the where clause; errors are swallowed,
     * so a failed delete is silent.
     */
    private fun RemoveWPFromDb(wp: WPData) {
        try {
            database.delete(
                WPDatabaseHelper.TABLE_WP,
                "${WPDatabaseHelper.COLUMN_ID} = ${wp.id.id} AND ${WPDatabaseHelper.COLUMN_TYPE} = ${wp.id.type.v}", null
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Writes only stat and comment unless update_word_too is set, matching by (id, type); no row
     * is inserted when none matches, and errors are swallowed.
     */
    private fun UpdateWPOnDb(wp: WPData, update_word_too: Boolean) {
        try {
            val id = wp.id

            val values = ContentValues()
            values.put(WPDatabaseHelper.COLUMN_STAT, wp.stat)
            values.put(WPDatabaseHelper.COLUMN_COMMENT, wp.comment)
            if (update_word_too) values.put(WPDatabaseHelper.COLUMN_TEXT, wp.text)
            database.update(
                WPDatabaseHelper.TABLE_WP,
                values,
                "${WPDatabaseHelper.COLUMN_ID} = ${id.id} AND ${WPDatabaseHelper.COLUMN_TYPE} = ${id.type.v}",
                null
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Returns at most 40 distinct lowercase texts from up to three LIKE passes, each looser than
     * the last; the linked set keeps first-seen order and drops repeats, so earlier passes rank
     * first. Example: "big cat" tries "big cat%", then "big%cat%", then "%big%cat%".
     */
    fun SearchWP(filter: String): Array<String> {
        val results = LinkedHashSet<String>()
        val length = 40

        // Each pass fetches rows ordered by id and limited to l, then sorts that batch by text
        // length so shorter matches come first within it.
        fun search(filt: String, l: Int) {
            val cursor = database.query(
                WPDatabaseHelper.TABLE_WP,
                arrayOf(WPDatabaseHelper.COLUMN_TEXT),
                "${WPDatabaseHelper.COLUMN_TEXT} like ?",
                arrayOf(filt), null, null, WPDatabaseHelper.COLUMN_ID, "$l"
            )
            cursor.moveToFirst()

            val lst = ArrayList<String>()
            while (!cursor.isAfterLast) {
                val v =
                    cursor.getString(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_TEXT)).toLowerCase()
                lst.add(v)
                cursor.moveToNext()
            }
            cursor.close()
            if (lst.isNotEmpty()) {
                if (lst.size > 1) {
                    // sortBy is stable, so texts of equal length keep their id order.
                    lst.sortBy { it.length }
                }
                results.addAll(lst)
            }
        }

        // "filter*"
        search(filter + "%", length)
        // Later passes ask only for the slots left, but rows already found count against their
        // limit too, so a pass can add fewer texts than it asked for.
        if (results.size < length) {
            // words joined by wildcards, matched at the start
            search("${filter.replace("\\s+".toRegex(), "%")}%", length - results.size)
        }
        if (results.size < length) {
            // words joined by wildcards, matched anywhere
            search("%${filter.replace("\\s+".toRegex(), "%")}%", length - results.size)
        }

        return results.toTypedArray()
    }

    /**
     * Merges a newer copy of the table into this one. The given database must have the same major
     * version and a strictly higher minor version, otherwise it throws before anything changes:
     * current 4.1 with appended 4.3 proceeds, 4.3 with 4.3 or 5.0 throws. Must follow Initialize,
     * since it reads and replaces the cache.
     */
    @Throws(SQLFeatureNotSupportedException::class)
    fun UpdateDatabase(append_db: SQLiteDatabase, progress: ((index: Int, totalItem: Int, additional: String?) -> Unit)?) {
        val old_ver = DatabaseUtil.GetDbVersion(append_db.version)
        val new_ver = DatabaseUtil.GetDbVersion(database.version)

        if (new_ver[0] != old_ver[0] || old_ver[1] <= new_ver[1]) {
            throw SQLFeatureNotSupportedException("major version mismatch ${append_db.version} ${database.version}")
        }
        var cursor = append_db.query(
                WPDatabaseHelper.TABLE_WP,
                null,
                null, null, null, null, null
            )

        var index = 0
        // Total is the larger of the appended row count and the cache size.
        val total = max(cursor.count, wps.size)
        progress?.invoke(index, total, "Upgrading")

        val temp_wps = HashMap<WPId, WPData>(cursor.count)

        // Every insert, update and delete below, up to the statistics reduction, runs in this one
        // transaction.
        database.beginTransaction()

        cursor.moveToFirst()
        // insert stat and comment and upgrade the appended elements in the database
        while (!cursor.isAfterLast) {
            // An unknown key is inserted; a known key keeps the user's stat and comment, and its
            // text is rewritten only when the lowercase texts differ. Each merged row goes into
            // temp_wps, which becomes the new cache.
            val wp_upgrade = CursorToWP(cursor)
            val wp_existing = GetWP(wp_upgrade.id)
            if (wp_existing == null) {
                // add new word that is not exist
                AddWP(wp_upgrade)
            } else {
                // can be updated without upgrading database or losing information
                wp_upgrade.comment = wp_existing.comment
                wp_upgrade.stat = wp_existing.stat
                // update the word if it is necessary
                if (wp_upgrade.text != wp_existing.text) {
                    UpdateWPOnDb(wp_upgrade, true)
                }
            }

            if (index % 100 == 0) {
                progress?.invoke(index / 100 + 1, total, "Upgrading")
            }
            ++index

            temp_wps[wp_upgrade.id] = wp_upgrade
            cursor.moveToNext()
        }
        cursor.close()

        // the appended database may have no link table
        var has_links = false
        // Checks sqlite_master for a table named TABLE_LINK; has_links decides whether forwarding
        // below is tried.
        val tbl_query = append_db.rawQuery(
            "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + WPDatabaseHelper.TABLE_LINK + "'",
            null
        )
        if (tbl_query != null) {
            if (tbl_query.count > 0) {
                has_links = true
                tbl_query.close()
            } else {
                has_links = false
            }
            tbl_query.close()
        } else {
            has_links = false
        }

        // Per-type counts of removed known and unknown entries, handed to DatabaseManager after
        // the loop.
        val whiteDelete = WPId.EmptyWpTypeMap(0.0)
        val yellowDelete = WPId.EmptyWpTypeMap(0.0)

        // move old words that are not exist anymore into the new database
        // Old entries missing from the appended data are removed only when they are neither
        // unknown nor commented; the rest go to a linked word or stay as they are.
        wps.forEach { (_, w_old) ->
            if (temp_wps[w_old.id] == null) {
                // removed words are dropped unless they are unknown or have a comment;
                // those are forwarded to their linked word if there is one, otherwise kept
                if (!w_old.IsUnknown() && TextUtils.isEmpty(w_old.comment)) {
                    // A dropped entry adds to whiteDelete if known, and to yellowDelete for any
                    // other stat except unseen.
                    RemoveWPFromDb(w_old)
                    if (w_old.stat == WPData.STAT_KNOWN) {
                        whiteDelete[w_old.id.type] = whiteDelete.getValue(w_old.id.type) + 1
                    } else if (w_old.stat != WPData.STAT_UNSEEN) {
                        yellowDelete[w_old.id.type] = yellowDelete.getValue(w_old.id.type) + 1
                    }
                } else {
                    // The link table is searched by the old id alone, not its type, and only the
                    // first row is used; the target is looked up among merged entries by the
                    // link's own id and type. With no target the old entry is kept unchanged.
                    var is_linked = false
                    if (has_links) {
                        cursor = append_db.query(
                            WPDatabaseHelper.TABLE_LINK,
                            null,
                            "${WPDatabaseHelper.COLUMN_ID}=?",
                            arrayOf("" + w_old.id.id),
                            null,
                            null,
                            null
                        )
                        if (cursor != null) {
                            cursor.moveToFirst()
                            // only the first link is used
                            if (!cursor.isAfterLast) {
                                val id = cursor.getInt(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_LINK))
                                val linkType = cursor.getInt(cursor.getColumnIndex(WPDatabaseHelper.COLUMN_LINK_TYPE))

                                val new_word = temp_wps[WPId(id, WPId.ValueToWpType(linkType))]
                                if (new_word != null) {
                                    // the review stat is transferred only
                                    // if the new word is unknown and has a higher stat than the old one
                                    val transfer_review_stat = (new_word.IsUnknown()
                                            && (new_word.stat > w_old.stat))
                                    // TransferLeitnerIfExist gets the new id, the old id and the
                                    // flag computed above, before any stat is merged here.
                                    DatabaseManager.TransferLeitnerIfExist(new_word.id, w_old.id, transfer_review_stat)

                                    // If the new entry is neither known nor unseen, an old known
                                    // entry only counts as removed from known, and any other old
                                    // entry raises the new stat to the higher of the two and
                                    // counts as removed from unknown. Otherwise the new entry
                                    // takes the old stat; example: new unseen, old known makes the
                                    // new one known and counts nothing.
                                    if (new_word.stat != WPData.STAT_KNOWN && new_word.stat != WPData.STAT_UNSEEN) {
                                        if (w_old.stat == WPData.STAT_KNOWN) {
                                            // the old word is removed from the known count
                                            whiteDelete[w_old.id.type] = whiteDelete.getValue(w_old.id.type) + 1
                                        } else {
                                            // keep the higher stat and remove the old word from the unknown count
                                            new_word.stat = Math.max(new_word.stat, w_old.stat)
                                            yellowDelete[w_old.id.type] = yellowDelete.getValue(w_old.id.type) + 1
                                        }
                                    } else {
                                        if (new_word.stat == WPData.STAT_KNOWN) {
                                            // the new word is known, the old one leaves the known count
                                            whiteDelete[w_old.id.type] = whiteDelete.getValue(w_old.id.type) + 1
                                        }

                                        // the new word takes the stat of the old one
                                        new_word.stat = w_old.stat
                                    }

                                    // Insert comment
                                    var c = new_word.comment
                                    // The newline is added only when the target already has a
                                    // comment, so an empty target simply takes the old comment.
                                    if (!TextUtils.isEmpty(c)) c += "\n"
                                    c += w_old.comment
                                    new_word.comment = c
                                    // new_word is the object held in temp_wps, so the merged stat
                                    // and comment reach the new cache as well as the table.
                                    UpdateWPOnDb(new_word, false)

                                    // Delete linked word which is not used anymore
                                    RemoveWPFromDb(w_old)
                                    is_linked = true
                                }
                            }
                            cursor.close()
                        }
                    }

                    // Unforwarded entries stay in the table and are added to the new cache so they
                    // survive the cache replacement.
                    if (!is_linked) {
                        temp_wps[w_old.id] = w_old
                    }
                }
            }
        }

        // reduce the statistics by the removed words
        DatabaseManager.ReduceAllStatisticsWC(whiteDelete, yellowDelete)

        // Commits all changes made above.
        database.setTransactionSuccessful()
        database.endTransaction()

        // Shrink database file
        database.execSQL("VACUUM")
        // VACUUM runs after endTransaction because SQLite refuses it inside a transaction. The
        // cache is replaced afterwards and the appended file's version is stored, so merging the
        // same file again throws since its minor version is no longer higher.
        wps = temp_wps
        database.version = append_db.version
    }

    /**
     * Returns the live known and unknown maps, not copies, so later updates show through.
     */
    fun GetTotalWPStat(): Array<Map<WPId.WpType, Double>> {
        return arrayOf(whiteCount, yellowCount)
    }

    /**
     * Uses the same major and minor split as the version checks above.
     */
    fun GetVersion(): IntArray {
        return DatabaseUtil.GetDbVersion(database.version)
    }

    /**
     * Reads the cache, so it reflects rows loaded by Initialize or GetWP by text, not the table
     * itself.
     */
    fun IsEmpty(): Boolean {
        return wps.size == 0
    }

    override fun erase() {
        // Passes the single table name to the base class erase.
        super.erase(WPDatabaseHelper.TABLE_WP)
    }

    override fun Close() {
        // Closes the database handle first and then the helper, and marks the object as not open.
        database.close()
        dbHelper.close()
        opened = false
    }

    /**
     * The index argument is ignored; the single table is always queried.
     */
    override fun queryTable(i: Int): Cursor {
        return super.queryTable(WPDatabaseHelper.TABLE_WP)
    }

    fun RemoveFile(context: Context) {
        // Closes first so no handle holds the file, then deletes only the main database file.
        Close()

        // Delete database file
        val db_f = context.getDatabasePath(GetDBName())
        db_f.delete()
    }
}
