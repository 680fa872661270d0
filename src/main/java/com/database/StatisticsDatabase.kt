/*
 * Keeps one statistics row per date in a SQLite table, with the word counts for each WpType stored
 * as JSON text in the word-count columns and listening time as a JSON object. Open must run before
 * any other call: it restores a pending backup file, opens the helper's writable database into the
 * shared database field, and migrates rows from an old database file step by step. Reads turn rows
 * into StatisticsData through CursorToStatistics, and AddStatistics and UpdateStatistics write
 * only non-zero counts back as JSON. ReduceAllStatisticsWC chains GetAllStatistics and
 * UpdateStatistics inside one transaction.
 */
package com.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.database.StatisticsDatabaseHelper.Companion.COLUMN_DATE
import com.database.StatisticsDatabaseHelper.Companion.COLUMN_LSTNTIME
import com.database.StatisticsDatabaseHelper.Companion.COLUMN_WORD_COUNT
import com.database.StatisticsDatabaseHelper.Companion.TABLE_STATISTICS
import com.exception.ELog
import com.talvelio.common.util.FileManager
import org.json.JSONObject

class StatisticsDatabase : BaseDatabase() {
    override fun Initialize(callback: ((level: Int, max: Int, state: String?) -> Unit)?) {
    }

    /**
     * Assigned only in Open, so Close, RemoveFile and a second Open depend on Open having already
     * run.
     */
    private lateinit var dbHelper: StatisticsDatabaseHelper

    companion object {
        /**
         * Delegates to the helper so callers can get the file name without an instance or an open
         * database.
         */
        fun GetDBName() = StatisticsDatabaseHelper.GetDBName()
    }

    override fun Open(context: Context) {
        // A backup file replaces the live database file before the helper opens it, and is then
        // deleted so the restore happens only once.
        val backupFile = context.getDatabasePath(DatabaseUtil.GetBackupDbName(StatisticsDatabaseHelper.GetDBName()))
        if (backupFile.exists()) {
            try {
                // On a first Open the lateinit helper is not yet set, so this access throws and
                // the empty catch absorbs it.
                dbHelper.close()
            } catch (e: Exception) {
            }

            ELog.Log("Restore s database")

            val databaseFile = context.getDatabasePath(StatisticsDatabaseHelper.GetDBName())
            FileManager.CopyFile(backupFile, databaseFile)

            backupFile.delete()
        }

        // The helper is created after any restore so that it opens the restored file.
        dbHelper = StatisticsDatabaseHelper(context)
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        opened = true


        // The old file is opened only to read its version, and every migration statement runs
        // against the new database. The version checks fall through, so an old version 1 runs all
        // three steps in order.
        val oldDB = dbHelper.GetOldDB()
        if (oldDB.exists()) {
            ELog.Log("Upgrading s database")
            val oldDatabase = SQLiteDatabase.openDatabase(oldDB.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            val oldVersion = oldDatabase.version
            database.beginTransaction()

            // Rebuilds the table by renaming it, creating the new one and copying the named
            // columns by position. Columns not listed are dropped.
            if (oldVersion <= 1) {
                val table = "statistics"

                val COLUMN_WORD_COUNT_OLD = arrayOf("wcWhite", "wcYello", "wcYellowToWhite")
                val COLUMN_LSTN = arrayOf("lstn1", "lstn2", "lstn3", "lstn4", "lstn5", "lstn6")
                val CREATE_TABLE =
                    "create table IF NOT EXISTS $table (" +
                            "date INTEGER PRIMARY KEY NOT NULL," +
                            "wcWhite INTEGER NOT NULL,wcYello INTEGER NOT NULL,wcYellowToWhite REAL NOT NULL," +
                            COLUMN_LSTN.joinToString(postfix = " INTEGER NOT NULL") +
                            ");"

                database.execSQL("ALTER TABLE $table RENAME TO ${table}_old")
                database.execSQL(CREATE_TABLE)

                val builder = StringBuilder()
                builder.append("date")

                for (index in COLUMN_WORD_COUNT_OLD.indices) builder.append(" , ${COLUMN_WORD_COUNT_OLD[index]}")
                for (index in COLUMN_LSTN.indices) builder.append(" , ${COLUMN_LSTN[index]}")
                database.execSQL("INSERT INTO $table SELECT ${builder.toString()} FROM ${table}_old")

                database.execSQL("DROP TABLE ${table}_old")
            }

            if (oldVersion <= 2) {
                // Merge the separate listening columns into one JSON column:

                val table = "statistics"

                val COLUMN_LSTN_OLD = arrayOf("lstn1", "lstn2", "lstn3", "lstn4", "lstn5", "lstn6")

                database.execSQL("ALTER TABLE $table RENAME TO ${table}_old")
                val CREATE_TABLE =
                    "create table IF NOT EXISTS $table (" +
                            "date INTEGER PRIMARY KEY NOT NULL, " +
                            "wcWhite INTEGER NOT NULL, wcYello INTEGER NOT NULL, wcYellowToWhite REAL NOT NULL, " +
                            "listen_time TEXT);"

                database.execSQL(CREATE_TABLE)

                // Sums the six listening columns into one number stored under key "1". For
                // example, values 10, 20, 0, 0, 0 and 5 become the text '{"1":35}'.
                database.execSQL("INSERT INTO $table SELECT date, " +
                        "wcWhite, wcYello, wcYellowToWhite" + ", '{\"1\":' || (" + COLUMN_LSTN_OLD.joinToString(
                    separator = "+",
                    transform = { "$it" }) + ") || '}' FROM ${table}_old ")
                database.execSQL("DROP TABLE ${table}_old")
            }

            if (oldVersion <= 3) {
                val table = "statistics"

                database.execSQL("ALTER TABLE $table RENAME TO ${table}_old")

                val CREATE_TABLE =
                    "create table IF NOT EXISTS $table (" +
                            "date INTEGER PRIMARY KEY NOT NULL, " +
                            "wcWhite TEXT NOT NULL, wcYello TEXT NOT NULL, wcYellowToWhite TEXT NOT NULL, " +
                            "listen_time TEXT" +
                            ");"

                database.execSQL(CREATE_TABLE)

                // Each count is wrapped as JSON under key "1", so wcWhite 12 becomes '{"1":12}'.
                // The trailing comma of each piece separates it from listen_time in the SELECT.
                val wordCountInsert =
                    arrayOf("wcWhite", "wcYello", "wcYellowToWhite").joinToString(
                        separator = "",
                        transform = { "'{\"1\":' || ($it) || '}' ," })

                database.execSQL(
                    "INSERT INTO $table SELECT date, " +
                            wordCountInsert +
                            "listen_time FROM ${table}_old ")

                database.execSQL("DROP TABLE ${table}_old")
            }

            // The old file is deleted only after commit, so the next Open skips migration.
            database.setTransactionSuccessful()
            database.endTransaction()
            oldDatabase.close()

            oldDB.delete()
        }
    }

    /**
     * Rows come newest date first. On an empty table isAfterLast is true at once and the list is
     * empty.
     */
    fun GetAllStatistics(): ArrayList<StatisticsData> {
        val array = ArrayList<StatisticsData>()

        val cursor = database.query(TABLE_STATISTICS, null, null, null, null,
            null, COLUMN_DATE + " DESC")
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val statistics = CursorToStatistics(cursor)
            array.add(statistics)
            cursor.moveToNext()
        }
        cursor.close()

        return array
    }

    /**
     * Adds every value under every key of every row. For example, rows {"1":35} and {"1":10,"2":5}
     * give 50. A null or unparseable row is skipped, and a bad value partway through keeps the
     * keys of that row already added.
     */
    fun GetTotalLstn(): Long {
        var totalTime = 0L

        val query = ("SELECT ${StatisticsDatabaseHelper.COLUMN_LSTNTIME} " +
                " FROM " + StatisticsDatabaseHelper.TABLE_STATISTICS)
        val cursor = database.rawQuery(query, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val stringListenTime =
                cursor.getString(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_LSTNTIME))

            try {
                val jsonListenTime = JSONObject(stringListenTime)
                for (key in jsonListenTime.keys()) {
                    totalTime += jsonListenTime.getInt(key)
                }
            } catch (e: Exception) {
            }

            cursor.moveToNext()
        }
        cursor.close()

        return totalTime
    }

    /**
     * Totals are kept per key, so the same two rows give {"1":45,"2":5}. A key seen for the first
     * time starts at 0.
     */
    fun GetAllOfTotalLstn(): Map<String, Long> {
        val sumListenTime = HashMap<String, Long>()

        val query = ("SELECT ${StatisticsDatabaseHelper.COLUMN_LSTNTIME} " +
                " FROM " + StatisticsDatabaseHelper.TABLE_STATISTICS)
        val cursor = database.rawQuery(query, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val stringListenTime =
                cursor.getString(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_LSTNTIME))

            try {
                val jsonListenTime = JSONObject(stringListenTime)
                for (key in jsonListenTime.keys()) {
                    if (sumListenTime.containsKey(key) == false) {
                        sumListenTime[key] = 0
                    }
                    val newValue = sumListenTime[key]!! + jsonListenTime.getLong(key)
                    sumListenTime[key] = newValue
                }
            } catch (e: Exception) {
            }

            cursor.moveToNext()
        }
        cursor.close()

        return sumListenTime
    }

    /**
     * Returns null when no row has exactly this date.
     */
    fun GetStatistics(date: Long): StatisticsData? {
        var result: StatisticsData? = null

        val cursor = database.query(TABLE_STATISTICS,
            null, COLUMN_DATE + " = ? ",
            arrayOf("" + date), null, null, null)
        cursor.moveToFirst()

        if (cursor.isAfterLast) {
            result = null
        } else {
            result = CursorToStatistics(cursor)
        }
        cursor.close()

        return result
    }

    /**
     * Listening time is not written here. COLUMN_WORD_COUNT must have at most three entries to
     * match wordCountArray. For each column only non-zero counts are kept, keyed by the type's v,
     * so a zero count and an absent one give the same JSON.
     */
    fun AddStatistics(
        date: Long,
        wcw: Map<WPId.WpType, Double>,
        wcy: Map<WPId.WpType, Double>
    ): StatisticsData? {
        val values = ContentValues()
        values.put(COLUMN_DATE, date)

        val wordCountArray = arrayOf(wcw, wcy, WPId.EmptyWpTypeMap<Double>(0.0))
        for (index in COLUMN_WORD_COUNT.indices) {
            val jsonObj = JSONObject()
            val nonZerosMap = WPId.WpType.values().associateWith {
                wordCountArray[index][it] ?: 0.0
            }.filter {
                it.value != 0.0
            }

            for (entry in nonZerosMap) {
                jsonObj.put(entry.key.v.toString(), entry.value)
            }

            values.put(COLUMN_WORD_COUNT[index], jsonObj.toString())
        }

        // For an INTEGER PRIMARY KEY date column, insert returns the date itself as row id. On
        // failure, such as a duplicate date, it returns -1 and the lookup searches for that value
        // instead.
        val insertId = database.insert(TABLE_STATISTICS, null, values)
        return GetStatistics(insertId)
    }

    @SuppressLint("UseSparseArrays")
    private fun CursorToStatistics(cursor: Cursor): StatisticsData {
        val date = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE))

        val wordCountArray = Array(size = COLUMN_WORD_COUNT.size) { index ->
            val wordCountStr =
                cursor.getString(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_WORD_COUNT[index]))
            val jsonObj = JSONObject(wordCountStr)
            val map = WPId.WpType.values().associateWith {
                if (jsonObj.has(it.v.toString())) {
                    jsonObj.getDouble(it.v.toString())
                } else {
                    0.0
                }
            }.toMutableMap()

            map
        }

        val stringListenTime =
            cursor.getString(cursor.getColumnIndex(StatisticsDatabaseHelper.COLUMN_LSTNTIME))
        val jsonListenTime = try {
            JSONObject(stringListenTime)
        } catch (e: Exception) {
            JSONObject()
        }

        return StatisticsData(date, wordCountArray, jsonListenTime)
    }

    /**
     * The row is matched by date, and only the word-count and listening columns are rewritten. As
     * in AddStatistics, zeros are dropped from the JSON.
     */
    fun UpdateStatistics(stat: StatisticsData) {
        val values = ContentValues()

        for (index in COLUMN_WORD_COUNT.indices) {
            val jsonObj = JSONObject()
            val nonZerosMap = WPId.WpType.values().associateWith {
                stat.getWordCount(index, it)
            }.filter {
                it.value != 0.0
            }

            for (entry in nonZerosMap) {
                jsonObj.put(entry.key.v.toString(), entry.value)
            }

            values.put(COLUMN_WORD_COUNT[index], jsonObj.toString())
        }

        values.put(COLUMN_LSTNTIME, stat.getListenString())

        database.update(TABLE_STATISTICS, values, COLUMN_DATE + " = " + stat.date, null)
    }

    /**
     * All rows are read first, then each one is reduced and rewritten inside one transaction, so
     * the updates commit together.
     */
    fun ReduceAllStatisticsWC(whiteCount: Map<WPId.WpType, Double>, yellowCount: Map<WPId.WpType, Double>) {
        ELog.Log("*** WARNING - ALL STATISTICS IS REDUCED ***")

        database.beginTransaction()

        for (stat in GetAllStatistics()) {
            stat.reduceWPCount(whiteCount, yellowCount)
            UpdateStatistics(stat)
        }

        database.setTransactionSuccessful()
        database.endTransaction()
    }

    /**
     * Reports the helper's version constant, not the version stored in the opened file.
     */
    fun GetVersion(): Int {
        return StatisticsDatabaseHelper.GetVersion()
    }

    override fun erase() {
        super.erase(TABLE_STATISTICS)
    }

    /**
     * The database is closed before its helper, and opened is cleared so the base class sees this
     * instance as closed.
     */
    override fun Close() {
        database.close()
        dbHelper.close()
        opened = false
    }

    /**
     * The index is ignored; this always queries the statistics table.
     */
    override fun queryTable(index: Int): Cursor {
        return super.queryTable(TABLE_STATISTICS)
    }

    /**
     * Closes first so the file is no longer held open when it is deleted. This requires a previous
     * Open because Close uses dbHelper.
     */
    fun RemoveFile(context: Context) {
        Close()

        val databaseFile = context.getDatabasePath(GetDBName())
        databaseFile.delete()
    }
}
