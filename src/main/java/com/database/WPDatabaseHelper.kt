/*
 * Manages the SQLite file for words and phrases, whose version joins the fixed major
 * DATABASE_VERSION with a minor number kept in the companion. PreInitialize must run before the
 * helper is built, because the constructor reads minorVersion once when it passes the version to
 * SQLiteOpenHelper. Initialize then opens the writable database, and the version callbacks report
 * failures through the private error field, which Initialize maps to typed exceptions.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class WPDatabaseHelper(private val context: Context) :
    SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DatabaseUtil.CatDbVersion(DATABASE_VERSION, minorVersion)
    ) {

    companion object {

        val TABLE_WP = "wps"

        val TABLE_LINK = "links"
        val COLUMN_ID = "id"
        val COLUMN_TYPE = "type"
        val COLUMN_TEXT = "text"
        val COLUMN_STAT = "stat"
        val COLUMN_COMMENT = "comment"
        val COLUMN_LINK = "link"
        val COLUMN_LINK_TYPE = "link_type"

        private val DATABASE_NAME = "eeldb.db"
        val DATABASE_VERSION = 4

        private var majorVersion: Int = 0
        private var minorVersion: Int = 0


        /**
         * Rows are keyed by id and type together, so one id may appear once per type; text
         * compares case-insensitively.
         */
        val DATABASE_CREATE =
            "create table IF NOT EXISTS $TABLE_WP($COLUMN_ID INTEGER NOT NULL, $COLUMN_TYPE INTEGER NOT NULL, $COLUMN_TEXT TEXT NOT NULL COLLATE NOCASE, $COLUMN_STAT INTEGER NOT NULL, $COLUMN_COMMENT TEXT NOT NULL, " + " PRIMARY KEY ($COLUMN_ID, $COLUMN_TYPE)" + ");"


        fun GetDBName(): String {
            return DATABASE_NAME
        }

        val DATABASE_DELETE = "drop table IF EXISTS $TABLE_WP ;"

        fun PreInitialize(context: Context) {
            // Any failure while opening or reading the file is ignored, leaving the version fields
            // as they were.
            try {
                val dbFile = context.getDatabasePath(DATABASE_NAME)
                // With no file, both version fields keep their current values, which start at 0.
                if (dbFile.exists()) {//skip for new install
                    val db =
                        SQLiteDatabase.openDatabase(
                            dbFile.absolutePath,
                            null,
                            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                        )
                    // GetDbVersion splits the stored version, read here as major at index 0 and
                    // minor at index 1.
                    val version = DatabaseUtil.GetDbVersion(db.version)
                    majorVersion = version[0]
                    minorVersion =
                        version[1]

                    // A minor number carries over only within the same major version: a file
                    // stored with major 3 leaves minorVersion at 0, so the helper asks for
                    // CatDbVersion(4, 0).
                    if (majorVersion != DATABASE_VERSION) {
                        minorVersion = 0
                    }

                    db.close()
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(DATABASE_CREATE)
    }

    private var error: String = ""

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            FileManager.CopyFile(
                context.getDatabasePath(DATABASE_NAME),
                context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
            )
        } catch (e: IOException) {
            error = "code 2"
            throw RuntimeException(e.toString())
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error = "code 1"
        throw RuntimeException("cannot downgrade app $oldVersion $newVersion")
    }

    @Throws(Exception::class)
    fun Initialize() {
        // Reading writableDatabase runs the version callbacks; their RuntimeException is swallowed
        // only once error is set, so other failures propagate unchanged.
        try { this.writableDatabase } catch (e: RuntimeException) { if (error.isEmpty()) throw e }
        if (error.isNotEmpty()) {
            when (error) {
                "code 1" -> throw SQLFeatureNotSupportedException("cannot downgrade")
                else -> throw Exception("Error copying database. $error")
            }
        }
    }

    internal fun GetOldDB(): File {
        return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
    }

    /**
     * Drops the parts table on the database passed in, not on this helper's own connection, and
     * does nothing if the table is absent.
     */
    fun RemovePartTable(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS parts");
    }
}
