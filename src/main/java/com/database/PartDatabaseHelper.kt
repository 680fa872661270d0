/*
 * Manages one SQLite table of parts keyed by app and id, holding listen time, last visit and
 * player position. Initialize forces the database open through writableDatabase. SQLiteOpenHelper
 * then calls onCreate, onUpgrade or onDowngrade as needed. onUpgrade copies the current file to
 * the old-name path and leaves the table as it is. onDowngrade always refuses. Both callbacks
 * record a code in the shared error field and throw, and Initialize turns that code into the
 * exception it raises.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talvelio.common.util.FileManager
import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class PartDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private var error: String = ""

    @Throws(Exception::class)
    fun Initialize() {
            // A RuntimeException is swallowed only when a callback has set error first. Any other
            // failure is rethrown unchanged.
            try { writableDatabase } catch (e: RuntimeException) { if (error.isEmpty()) throw e }
            if(error.isNotEmpty()){
                // "code 1" is set only by onDowngrade. Any other code, such as "code 2" from a
                // failed copy in onUpgrade, falls through to the generic exception.
                if(error == "code 1")
                    throw SQLFeatureNotSupportedException("cannot downgrade")
                throw Exception("Error copying database. $error")
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // keep a copy of the current database under the old database name
        try {
                FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME), GetOldDB())
        } catch (e: IOException) {
            error = "code 2"
            // Throwing from onUpgrade makes SQLiteOpenHelper abort opening, so the stored version
            // stays at the old number.
            throw RuntimeException(e.toString())
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app $oldVersion $newVersion")
    }

    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }

    companion object {
        val TABLE_PART = "parts"
        val COLUMN_APP = "app"
        val COLUMN_ID = "id"
        val COLUMN_LSTNTIME = "lstnTime"
        val COLUMN_LAST_VISIT = "lastVisit"
        val COLUMN_PLAYER_POS = "playerPos"
        private val DATABASE_NAME = "eelpdb.db"
        val DATABASE_VERSION = 6

        /**
         * Rows are unique per (app, id) pair. IF NOT EXISTS keeps onCreate from failing when the
         * table already exists.
         */
        internal val DATABASE_CREATE = "create table " +
                "IF NOT EXISTS " + TABLE_PART +
                "(" + COLUMN_APP + " INTEGER NOT NULL, " +
                COLUMN_ID + " INTEGER NOT NULL, " +
                COLUMN_LSTNTIME + " REAL not null, " +
                COLUMN_LAST_VISIT + " INT not null," +
                COLUMN_PLAYER_POS + " INT not null,"+
                "PRIMARY KEY (" + COLUMN_APP + ", " +
                COLUMN_ID + ") );"

        fun GetDBName(): String {
            return DATABASE_NAME
        }
    }
}
