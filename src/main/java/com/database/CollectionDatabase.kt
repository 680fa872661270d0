/*
 * Stores collections as JSON text in one SQLite table keyed by app number and id, with a
 * last-visit time and a checksum on each row. Open must run first: it restores a backup over the
 * database file if one exists, builds the helper, opens the writable database and deletes any
 * pre-upgrade copy the helper left. Reads turn rows back into PartData.PartCommon objects and skip
 * rows whose JSON cannot be parsed or whose id disagrees with the id column. Callers can read and
 * update checksums by app and id.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.FileManager

import org.json.JSONObject

class CollectionDatabase : BaseDatabase() {

    private val maxNumRecents = 10
    private lateinit var dbHelper: CollectionDatabaseHelper

    fun GetVersion(): Int {
        return database.version
    }

    // null for no filter
    fun GetCollections(app: Int? = null): Array<PartData.PartCommon> {
        val ret = ArrayList<PartData.PartCommon>()
        // The app filter is optional, and rows come back newest visit first: last_visit 1700 sorts
        // before 1500.
        val selectQuery = "SELECT * FROM " + CollectionDatabaseHelper.TABLE_COLLECTION + "  " + (if (app != null) "WHERE " + CollectionDatabaseHelper.COLUMN_APP + " = " + app else "") + " ORDER BY " + CollectionDatabaseHelper.COLUMN_LAST_VISIT + " DESC "
        val cursor = database.rawQuery(selectQuery, null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // A failing row is logged and skipped, so one bad record does not stop the rest from
            // loading.
            try {
                ret.add(CursorToCollection(cursor))
            } catch (e: Exception) {
                ELog.Log("*** error parsing collection in db ***")
                ELog.Log(EelException.GetErrorInfo(e))
            }
            cursor.moveToNext()
        }
        cursor.close()
        return ret.toTypedArray()
    }

    fun AddCollection(collection: PartData.PartCommon, exists: Boolean) {
        // An existing row only gets new JSON. Its last_visit and checksum stay as they were.
        if (exists) {
            val newValues = ContentValues()
            newValues.put(CollectionDatabaseHelper.COLUMN_COLLECTION, collection.toJsonString())
            database.update(
                    CollectionDatabaseHelper.TABLE_COLLECTION,  // table
                    newValues,  // column/value
                    CollectionDatabaseHelper.COLUMN_APP + " = ? AND " + CollectionDatabaseHelper.COLUMN_ID + " = ?",  // selections
                    arrayOf(collection.appNum.toString(), collection.id.toString()))  // selection args
        } else {
            // INSERT OR REPLACE replaces any row with the same app and id, so that row's checksum
            // goes back to NULL. last_visit is stored in seconds.
            database.execSQL(
                    "INSERT OR REPLACE INTO " + CollectionDatabaseHelper.TABLE_COLLECTION + " ( " + CollectionDatabaseHelper.COLUMN_APP + ", " + CollectionDatabaseHelper.COLUMN_ID + ", " + CollectionDatabaseHelper.COLUMN_COLLECTION + ", " + CollectionDatabaseHelper.COLUMN_LAST_VISIT + ") VALUES (?, ?, ?, ?) ;",
                    arrayOf(collection.appNum, collection.id, collection.toJsonString(), System.currentTimeMillis() / 1000))
        }
    }

    fun RemoveCollection(app: Int, id: Int) {
        database.delete(
                CollectionDatabaseHelper.TABLE_COLLECTION,
                CollectionDatabaseHelper.COLUMN_APP + "=? AND " + CollectionDatabaseHelper.COLUMN_ID + "=?",
                arrayOf(app.toString(), id.toString()))
    }

    // null for no filter
    fun GetChecksums(app: Int? = null, ids: IntArray? = null): Map<Int, Map<Int, String>> {
        val selectQuery = "SELECT " + CollectionDatabaseHelper.COLUMN_ID + ", " + CollectionDatabaseHelper.COLUMN_APP + ", " + CollectionDatabaseHelper.COLUMN_CHECKSUM + " FROM " + CollectionDatabaseHelper.TABLE_COLLECTION + " " + (if (app != null) "WHERE " + CollectionDatabaseHelper.COLUMN_APP + "=" + app else "")
        val cursor = database.rawQuery(selectQuery, null)
        // The outer key is the app number and the inner key is the collection id.
        val ret = HashMap<Int, MutableMap<Int, String>>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val id = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_ID))
            val appNum = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_APP))
            // a collection not checksummed yet (NULL) counts as changed
            val checksum = cursor.getString(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_CHECKSUM)) ?: ""
            // when filtering by ids, keep only listed ids of the given app
            if (ids == null || ids.contains(id) && appNum == app!!) {
                if (!ret.containsKey(appNum)) {
                    ret[appNum] = HashMap()
                }
                ret[appNum]!![id] = checksum
            }
            cursor.moveToNext()
        }
        cursor.close()
        return ret
    }

    fun UpdateChecksum(app: Int, id: Int, checksum: String) {
        val newValues = ContentValues()
        newValues.put(CollectionDatabaseHelper.COLUMN_CHECKSUM, checksum)
        // Matches at most one row, because app and id form the primary key. If no row matches,
        // nothing changes.
        database.update(
                CollectionDatabaseHelper.TABLE_COLLECTION,  // table
                newValues,  // column/value
                CollectionDatabaseHelper.COLUMN_APP + " = ? AND " + CollectionDatabaseHelper.COLUMN_ID + " = ?",  // selections
                arrayOf(app.toString(), id.toString()))  // selection args
    }

    /**
     * There is nothing to prepare, so the Initialize call at the end of OverwriteData does nothing
     * here.
     */
    override fun Initialize(prepareCallback: ((progress: Int, status: Int, message: String?) -> Unit)?) {

    }

    override fun Open(context: Context) {

        // backup restore
        val backup = context.getDatabasePath(DatabaseUtil.GetBackupDbName(CollectionDatabaseHelper.GetDBName()))
        // The backup replaces the database file before the helper opens it, and is then deleted so
        // the restore runs only once.
        if (backup.exists()) {
            // On the first Open, dbHelper is not assigned yet, and the empty catch lets the
            // restore continue either way.
            try {
                dbHelper.close()
            } catch (e: Exception) {
            }
            ELog.Log("Restore c database")
            val databaseFile = context.getDatabasePath(CollectionDatabaseHelper.GetDBName())
            FileManager.CopyFile(backup, databaseFile)
            backup.delete()
        }

        dbHelper = CollectionDatabaseHelper(context)
        // Initialize opens the file once, so a downgrade or a failed upgrade copy surfaces here as
        // an exception before database is set.
        dbHelper.Initialize()
        database = dbHelper.writableDatabase
        opened = true

        // upgrade old database
        val oldFile = dbHelper.GetOldDB()
        // onUpgrade leaves a copy under the _old name, which is opened here and then deleted.
        if (oldFile.exists()) {
            ELog.Log("Upgrading c database")
            val oldDB = SQLiteDatabase.openDatabase(oldFile.absolutePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            val version = oldDB.version
            val newVersion = database.version
            oldFile.delete()
        }

    }

    override fun Close() {
        // The database is closed before the helper that produced it, and opened is cleared only
        // after both close.
        database.close()
        dbHelper.close()
        opened = false
    }

    override fun erase() {
        super.erase(CollectionDatabaseHelper.TABLE_COLLECTION)
    }

    /**
     * The index is not used. There is one table, so every call returns all of it.
     */
    override fun queryTable(index: Int): Cursor {
        return super.queryTable(CollectionDatabaseHelper.TABLE_COLLECTION)
    }

    fun RemoveFile(context: Context) {
        Close()
        context.getDatabasePath(CollectionDatabaseHelper.GetDBName()).delete()
    }

    companion object {

        private fun CursorToCollection(cursor: Cursor): PartData.PartCommon {
            val id = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_ID))
            val appNum = cursor.getInt(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_APP))
            val jsonStr = cursor.getString(cursor.getColumnIndex(CollectionDatabaseHelper.COLUMN_COLLECTION))
            val ret = PartData.PartCommon(JSONObject(jsonStr), appNum)
            // A row whose JSON id differs from its id column is rejected, and GetCollections skips
            // it.
            if (ret.id != id) {
                throw IllegalStateException("Wrong id")
            }
            return ret
        }

        fun GetDBName(): String {
            return CollectionDatabaseHelper.GetDBName()
        }
    }
}
