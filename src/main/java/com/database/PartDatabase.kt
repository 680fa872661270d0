/*
 * Stores each app's part records (listen time, last visit, player position) in SQLite through
 * PartDatabaseHelper. Open must run before any other call. It restores a pending backup file,
 * opens the database, and, when an old copy exists, runs every schema step the copy's stored
 * version calls for on the open database, then deletes the copy. GetPart and GetParts read rows
 * through CursorToPart, UpdatePart writes them, and Close or RemoveFile end use. The version 5
 * step can also start network requests that add collections through DatabaseManager.
 */
package com.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.exception.EelException
import com.exception.ELog
import com.manage.DatabaseManager
import com.manage.UserAccountManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import org.json.JSONObject
import kotlin.text.Charsets

class PartDatabase : BaseDatabase() {
    /**
     * Assigned only in Open, so every other member depends on Open having run.
     */
    private lateinit var dbHelper: PartDatabaseHelper
    /**
     * Does nothing here. All preparation happens in Open.
     */
    override fun Initialize(prepareCallback: ((Int, Int, String?) -> Unit)?) {}

    override fun Open(context: Context) {	//  restores a pending backup, then upgrades from an old database file if one exists
        val backupFile = context.getDatabasePath(DatabaseUtil.GetBackupDbName(PartDatabaseHelper.GetDBName()));
        if (backupFile.exists()){
            // On a first Open the property is not yet assigned, and the resulting exception is
            // swallowed by this empty catch.
            try {dbHelper.close()
            } catch (e: Exception) {}
            ELog.Log("Restore p database")
            // The backup overwrites the main file before the helper opens it, and deleting the
            // backup afterwards keeps the restore from running again.
            FileManager.CopyFile(backupFile, context.getDatabasePath(PartDatabaseHelper.GetDBName()));
            backupFile.delete();
        }

        dbHelper = PartDatabaseHelper(context)
        // Runs before database and opened are set, so an exception thrown here leaves the object
        // unopened.
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        opened = true

        val oldDb = dbHelper.GetOldDB()
        if ( oldDb.exists() ) {
            ELog.Log("Upgrading p database")
            val oldDatabase = SQLiteDatabase.openDatabase(oldDb.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            val dbVersion = oldDatabase.version
            // Steps run only when the copy's stored version is older than the open database's
            // version.
            if ( dbVersion < database.version ) {
                fun then() {
                    database.beginTransaction()
                    // The steps add up. A copy at version 3 runs all three blocks in order, and
                    // one at version 4 runs the last two. Each block renames the table, recreates
                    // it, copies rows across and drops the renamed table.
                    if (dbVersion <= 3) {
                        database.execSQL("ALTER TABLE parts RENAME TO parts_old;")
                        // Rows from version 3 or earlier get lstnTime 0.
                        database.execSQL("create table IF NOT EXISTS parts (id INTEGER PRIMARY KEY NOT NULL, wordList BLOB not null, lstnTime REAL not null);")
                        database.execSQL("INSERT INTO parts (id, wordList , lstnTime) SELECT id, wordList, 0 AS lstnTime FROM parts_old;")
                        database.execSQL("DROP TABLE parts_old;")
                    }
                    if (dbVersion <= 4) {
                        database.execSQL("ALTER TABLE parts RENAME TO parts_old;")
                        // Keeps id and lstnTime and drops wordList.
                        database.execSQL("create table IF NOT EXISTS parts (id INTEGER PRIMARY KEY NOT NULL, lstnTime REAL not null);")
                        database.execSQL("INSERT INTO parts (id, lstnTime) SELECT id, lstnTime FROM parts_old;")
                        database.execSQL("DROP TABLE parts_old;")
                    }
                    if (dbVersion <= 5) {	// app related. parts + collections
                        val collsIds = ArrayList<Long>()
                        // collections
                        fun collectionQuery() {
                            // Must run before the rename below, since it reads the table still
                            // named parts.
                            val cursor = database.query("parts", null, null, null, null, null, null)
                            cursor.moveToFirst()
                            while (!cursor.isAfterLast) {
                                val id = cursor.getLong(cursor.getColumnIndex(PartDatabaseHelper.COLUMN_ID))
                                // Ids divisible by 1000 mark collections. For example, 7000 stores
                                // 7, and the request below sends 7 * 1000 = 7000 again.
                                if (id % 1000 == 0L)
                                    collsIds.add(id / 1000)
                                cursor.moveToNext()
                            }
                            cursor.close()
                        }
                        collectionQuery()

                        // parts
                        database.execSQL("ALTER TABLE parts RENAME TO _parts_old;")
                        database.execSQL("CREATE table parts (app INTEGER NOT NULL, id INTEGER NOT NULL, lstnTime REAL not null, lastVisit INT not null, playerPos INT not null, PRIMARY KEY (app, id));")
                        // Rows with lstnTime 0 are not carried over. Every surviving row gets app
                        // 1 and zero lastVisit and playerPos.
                        database.execSQL("INSERT INTO parts (app, lastVisit, playerPos, id, lstnTime) SELECT 1 AS app, 0 AS lastVisit, 0 AS playerPos, id, lstnTime FROM _parts_old WHERE lstnTime > 0;")
                        database.execSQL("DROP TABLE _parts_old;")

                        // adding collections
                        if (UserAccountManager.LoginDataAvailable()) for (collId in collsIds)
                            // Sends one request per collection, only when UserAccountManager
                            // reports login data. An unsuccessful response is ignored, and a parse
                            // or insert failure is logged with the raw response but not rethrown.
                            NetworkIO("get collection brief (db)", "collection.php", "GET",
                                returnType = NetworkIO.RETURN_BYTE_ARRAY,
                                getParameters = hashMapOf("id" to (collId * 1000).toString(), "brief" to "1"),
                                onFinish = { success, response ->
                                    if (success) {
                                        try {
                                            val arrayRes = String(response, Charsets.UTF_8)
                                            val json = JSONObject(arrayRes)
                                            val partCommon = PartData.PartCommon(json, ZApplication.appNum)
                                            DatabaseManager.AddCollectionToDb(partCommon, false)
                                        } catch (e: Exception) {
                                            ELog.Log("*** holding collections failed (db) ***")
                                            ELog.Log(String(response, Charsets.UTF_8))
                                            ELog.Log(EelException.GetErrorInfo(e))
                                        }
                                    }
                                }).Start()
                    }
                    // Marks the transaction successful, so endTransaction commits all migration
                    // steps together.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
                then()
            }
            oldDatabase.close()
            // Deleting the copy keeps the next Open from migrating again.
            oldDb.delete()
        }
    }

    override fun Close() {
        database.close()
        dbHelper.close()
        opened = false
    }

    fun GetPart(appNum: Int, partId: Int): PartVariableData? {
        val cursor = database.rawQuery(
            "SELECT * FROM " + PartDatabaseHelper.TABLE_PART + " WHERE " + PartDatabaseHelper.COLUMN_APP + "=? AND " + PartDatabaseHelper.COLUMN_ID + "=?",
            arrayOf(appNum.toString(), partId.toString())
        )
        cursor.moveToFirst()
        // Returns null when no row matches the app and id. Only the first row is read.
        val part = if (!cursor.isAfterLast) CursorToPart(cursor) else null
        cursor.close()
        return part
    }

    /**
     * callBack receives the id, the part or null, a running index starting at 1, and the total.
     * For example, a request for [3,5,9] that finds 3 and 9 gives (3,part,1,3), (9,part,2,3), then
     * (5,null,3,3). Found rows arrive in query order, not request order.
     */
    fun GetParts(appNum: Int, partIds: IntArray?, callBack: (Int, PartVariableData?, Int, Int) -> Unit) {
        var index = 0
        var total = 0
        val idsFound = ArrayList<Int>(partIds?.size ?: 0)

        fun loopParts(cursor: Cursor) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val part = CursorToPart(cursor)
                idsFound.add(part.id)
                callBack(part.id, part, ++index, total)
                cursor.moveToNext()
            }
        }

        val cursor =
            if (partIds == null)
                database.rawQuery(
                    "SELECT * FROM " + PartDatabaseHelper.TABLE_PART + " WHERE " + PartDatabaseHelper.COLUMN_APP + " = ?",
                    arrayOf(appNum.toString())
                )
            else
                database.rawQuery(
                    "SELECT * FROM " + PartDatabaseHelper.TABLE_PART + " WHERE " + PartDatabaseHelper.COLUMN_APP + " = ? AND " + PartDatabaseHelper.COLUMN_ID + " IN( " + partIds.joinToString(
                        ","
                    ) + " )", arrayOf(appNum.toString())
                )

        // Set before looping so every callback sees the final total. Duplicate requested ids are
        // counted here, but minus removes every copy of a found id, so the last index can stay
        // below total.
        total = partIds?.size ?: cursor.count
        loopParts(cursor)
        cursor.close()
        // report the requested ids that were not found
        if (partIds != null) {
            val requestedIds = ArrayList<Int>()
            requestedIds.addAll(partIds.toList())
            val missingIds = requestedIds.minus(idsFound)
            for (i in missingIds)
                callBack(i, null, ++index, total)
        }
    }

    // Insert or replace
    fun UpdatePart(app: Int, part: PartVariableData) {
        // REPLACE removes any existing row with the same key before inserting, which makes this an
        // upsert. All values are passed as strings.
        database.execSQL(
        "REPLACE INTO " + PartDatabaseHelper.TABLE_PART
            + " (" + PartDatabaseHelper.COLUMN_APP + ", " + PartDatabaseHelper.COLUMN_ID + ", " + PartDatabaseHelper.COLUMN_LSTNTIME + ", " + PartDatabaseHelper.COLUMN_LAST_VISIT + ", " + PartDatabaseHelper.COLUMN_PLAYER_POS + ") values (?,?,?,?,?)",
            arrayOf(app.toString(), part.id.toString(), part.lstnTime.toString(), part.lastVisit.toString(), part.playerPos.toString())
        )
    }

    override fun erase() {
        super.erase(PartDatabaseHelper.TABLE_PART)
    }

    fun GetVersion(): Int { return database.version; }

    /**
     * The index is ignored, and the part table is always queried.
     */
    override fun queryTable(index: Int): Cursor {return super.queryTable(PartDatabaseHelper.TABLE_PART)}

    fun RemoveFile(context: Context) {
        // Closes the connections before the file is deleted. Open must run again before further
        // use.
        Close()
        context.getDatabasePath(PartDatabaseHelper.GetDBName()).delete()
    }

    companion object {
        fun GetDBName(): String {
            return PartDatabaseHelper.GetDBName()
        }

        // reads the part at the cursor's current row
        private fun CursorToPart(cursor: Cursor): PartVariableData {
            // Columns are looked up by name, so column order in SELECT * does not matter.
            // playerPos is read as a Long.
            val id = cursor.getInt(cursor.getColumnIndex(PartDatabaseHelper.COLUMN_ID))
            val lstnTime = cursor.getFloat(cursor.getColumnIndex(PartDatabaseHelper.COLUMN_LSTNTIME))
            val lastVisit = cursor.getInt(cursor.getColumnIndex(PartDatabaseHelper.COLUMN_LAST_VISIT))
            val playPos = cursor.getLong(cursor.getColumnIndex(PartDatabaseHelper.COLUMN_PLAYER_POS))

            return PartVariableData(id, lstnTime, lastVisit, playPos)
        }
    }
}
