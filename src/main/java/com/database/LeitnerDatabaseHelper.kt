/*
 * Opens an SQLite database with two tables, leitner and store, that share one column layout, and
 * handles version changes. An upgrade first copies the existing file to the path
 * DatabaseUtil.GetOldDbName gives, and GetOldDB returns that path. A downgrade always fails. The
 * callbacks record each failure in the error field, and Initialize forces the database open and
 * turns that record into a specific exception, so call Initialize before using the database.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.talvelio.common.util.FileManager
import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class LeitnerDatabaseHelper(private val context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Empty while nothing has failed. onDowngrade sets "code 1", and a failed copy in onUpgrade
     * sets "code 2". Nothing in this class clears it.
     */
    private var error = ""

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
        database.execSQL(DATABASE_STORE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            // Copies the current file aside and leaves the table layout unchanged, and
            // SQLiteOpenHelper stores the new version only after this returns. An IOException
            // records "code 2" and is rethrown, so the open fails.
            FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME), context.getDatabasePath(DatabaseUtil.GetOldDbName(
                DATABASE_NAME
            )));
        }
        catch (e: IOException) {error = "code 2"; throw RuntimeException(e.toString()) }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // For example, a file at version 6 opened with DATABASE_VERSION 5 ends up here, and
        // Initialize maps "code 1" to SQLFeatureNotSupportedException.
        error = "code 1"
        throw RuntimeException("cannot downgrade app $oldVersion $newVersion")
    }

    /**
     * Reading writableDatabase forces onCreate, onUpgrade or onDowngrade to run now. The exception
     * a callback throws after recording its error is caught, so the checks raise the specific one.
     */
    fun Initialize() { try { writableDatabase } catch (e: RuntimeException) { if (error.isEmpty()) throw e }; if (error.isNotEmpty()) { if (error == "code 1") throw SQLFeatureNotSupportedException("cannot downgrade")
                                                                   else throw Exception("Error copying database. $error") } }

    fun GetVersion(): Int {return DATABASE_VERSION}
    internal fun GetOldDB(): File { return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME)) }

    companion object {

        val TABLE_LEITNER = "leitner"
        val TABLE_STORE = "store"
        val COLUMN_DATE = "date"
        val COLUMN_TYPE = "type"
        val COLUMN_ID = "id"
        val COLUMN_WRONG_ANSWER = "wrong_answer"
        val COLUMN_RIGHT_ANSWER = "right_answer"
        val COLUMN_ADDRESS = "address"
        val COLUMN_SENTENCE = "sentence"

        private val DATABASE_NAME = "eelldb.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade for any existing file stored at a
         * lower version.
         */
        val DATABASE_VERSION = 5

        var DATABASE_DELETE = "drop table IF EXISTS " + TABLE_LEITNER + " ;"
        var DATABASE_STORE_DELETE = "drop table IF EXISTS " + TABLE_STORE + " ;"
        var DATABASE_CREATE: String?
        var DATABASE_STORE_CREATE: String?

        init {
            // The key is the pair (id, type), so one id can appear once per type. Address is the
            // only nullable column.
            val columns = " (" + COLUMN_ID + " INTEGER NOT NULL, " + COLUMN_TYPE + " INTEGER NOT NULL, " + COLUMN_DATE + " INTEGER NOT NULL, " + COLUMN_RIGHT_ANSWER + " INTEGER NOT NULL, " + COLUMN_WRONG_ANSWER + " INTEGER NOT NULL, " + COLUMN_ADDRESS + " TEXT, " + COLUMN_SENTENCE + " TEXT NOT NULL,  PRIMARY KEY (" + COLUMN_ID + ", " + COLUMN_TYPE + "));"
            DATABASE_CREATE = "create table IF NOT EXISTS " + TABLE_LEITNER + columns
            DATABASE_STORE_CREATE = "create table IF NOT EXISTS " + TABLE_STORE + columns
        }

        fun GetDBName(): String { return DATABASE_NAME }
    }
}
