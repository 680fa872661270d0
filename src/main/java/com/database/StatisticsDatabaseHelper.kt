/*
 * Manages the SQLite file holding one statistics row per date, with three word-count columns and a
 * listen time, all stored as text. Initialize opens the writable database, which makes
 * SQLiteOpenHelper run onCreate, onUpgrade or onDowngrade as the stored version requires. Those
 * callbacks set the private error field before throwing, and Initialize turns it into a typed
 * exception. Upgrading leaves the schema unchanged and passes the current file and the path
 * GetOldDB returns to FileManager.CopyFile.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class StatisticsDatabaseHelper(private val context: Context):
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        val TABLE_STATISTICS = "statistics"
        val COLUMN_DATE = "date"
        /**
         * Order matters, because DATABASE_CREATE picks these names by index 0 to 2.
         */
        public val COLUMN_WORD_COUNT = arrayOf("wcWhite", "wcYello", "wcYellowToWhite")
        val COLUMN_LSTNTIME = "listen_time"

        private val DATABASE_NAME: String = "eelsdb.db"
        val DATABASE_VERSION: Int = 4

        var DATABASE_DELETE =
            "drop table IF EXISTS $TABLE_STATISTICS ;"

        /**
         * The date is the integer primary key, so a second row with the same date is rejected;
         * listen_time alone may be null.
         */
        var DATABASE_CREATE =
            "create table IF NOT EXISTS $TABLE_STATISTICS ($COLUMN_DATE INTEGER PRIMARY KEY NOT NULL , " +
                    "${COLUMN_WORD_COUNT[0]} TEXT NOT NULL , ${COLUMN_WORD_COUNT[1]} TEXT NOT NULL , " +
                    "${COLUMN_WORD_COUNT[2]} TEXT NOT NULL , $COLUMN_LSTNTIME TEXT );"


        fun GetDBName(): String {
            return DATABASE_NAME;
        }
    
        fun GetVersion(): Int{
            return DATABASE_VERSION
        }
    }


    private var error: String = ""

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            FileManager.CopyFile(
                context.getDatabasePath(DATABASE_NAME),
                context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
            )
        } catch (e: IOException) {
            error = "code 2"
            throw  RuntimeException(e.toString())
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app ${oldVersion} ${newVersion}")
    }

    @Throws(Exception::class)
    fun Initialize() {
        // A RuntimeException from the callbacks is swallowed only when they set error first; any
        // other failure is rethrown unchanged.
        try { this.writableDatabase } catch (e: RuntimeException) { if (error.isEmpty()) throw e }
        if(error.isNotEmpty()){
            // Code 1 comes from onDowngrade and becomes SQLFeatureNotSupportedException; any other
            // code, such as code 2 from a failed copy, becomes a plain Exception.
            when (error) {
                "code 1" -> throw SQLFeatureNotSupportedException("cannot downgrade")
                else -> throw Exception("Error copying database. $error")
            }
        }
    }

    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }
}
