/*
 * Wraps an SQLiteDatabase that each subclass opens and assigns in Open, and adds whole-table
 * helpers for reading, clearing, vacuuming and bulk copying. The database field must be assigned
 * before any shared helper runs. OverwriteData clears a table, refills it from a cursor, then
 * calls the subclass's Initialize with the callback.
 */
package com.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.exception.ELog

abstract class BaseDatabase {
    var opened = false
        protected set
    lateinit var database: SQLiteDatabase

    abstract fun Initialize(prepareCallback: ((progress: Int, status: Int, message: String?) -> Unit)?)

    abstract fun Open(context: Context)

    abstract fun Close()

    abstract fun queryTable(index: Int): Cursor

    fun queryTable(table: String): Cursor {
        return database.rawQuery("SELECT * FROM $table", null)
    }

    /**
     * Pair each call with EndTransaction, which always commits.
     */
    fun BeginTransaction() {
        database.beginTransaction()
    }

    fun EndTransaction() {
        // Success is marked unconditionally, so all work since BeginTransaction is committed.
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    abstract fun erase()

    fun erase(table: String) {
        val delete = "DELETE FROM $table"
        database.execSQL(delete)
    }

    fun Vacuum() {
        database.execSQL("VACUUM")
    }

    fun OverwriteData(table: String, cursor: Cursor, prepareCallback: ((progress: Int, status: Int, message: String?) -> Unit)?) {
        val delete = "DELETE FROM $table"
        database.execSQL(delete)
        val values = ContentValues()
        if (cursor.moveToFirst()) {
            do {
                values.clear()
                var i = 0
                for (name in cursor.columnNames) {
                    // Blobs are copied as bytes. Every other type, NULL included, is read with
                    // getString, so numbers are inserted as text.
                    val type = cursor.getType(i)
                    if (type == Cursor.FIELD_TYPE_BLOB)
                        values.put(name, cursor.getBlob(i))
                    else
                        values.put(name, cursor.getString(i))
                    i++
                }
                database.insert(table, null, values)
            } while (cursor.moveToNext())
        }
        Initialize(prepareCallback)
    }

    fun DeleteFile(context: Context, name: String) {
        // The database is closed first so that its file is not deleted while this instance still
        // has it open.
        Close()
        val done = context.deleteDatabase(name)
        ELog.Log("Deleting database $name  $done")
    }
}
