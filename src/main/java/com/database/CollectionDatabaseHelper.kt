/*
 * Creates and versions the SQLite file that holds the collection table, whose primary key combines
 * app and id. Initialize forces the file open. The open hooks record an error code before they
 * throw, and Initialize maps that code to its own exception: a downgrade becomes
 * SQLFeatureNotSupportedException, and a failed upgrade copy becomes a general Exception.
 */
package com.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.talvelio.common.util.FileManager

import java.io.File
import java.io.IOException
import java.sql.SQLFeatureNotSupportedException

class CollectionDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

  private var error = ""

  fun Initialize() {
    // A RuntimeException with no recorded code is rethrown unchanged. One raised by the hooks
    // below is replaced by the checks that follow.
    try { writableDatabase } catch (e: RuntimeException) { if (error.isEmpty()) throw e }
    if (error.isNotEmpty()) {
      if (error == "code 1")
        throw SQLFeatureNotSupportedException("cannot downgrade")
      else
        throw Exception("Error copying database. $error")
    }

  }

  override fun onCreate(database: SQLiteDatabase) {
    database.execSQL(DATABASE_CREATE)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // keep a copy of the current database for the upgrade
    try {
      // Copies the file to the _old name, for example eelcdb_old.db, which CollectionDatabase.Open
      // deletes later.
      FileManager.CopyFile(context.getDatabasePath(DATABASE_NAME), context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME)))
    } catch (e: IOException) {
      error = "code 2"
      throw RuntimeException(e.toString())
    }

  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // The code is recorded before the throw so that Initialize can tell a downgrade from other
    // failures.
    error = "code 1"
    throw RuntimeException("cannot downgrade app $oldVersion $newVersion")
  }

  internal fun GetOldDB(): File {
    return context.getDatabasePath(DatabaseUtil.GetOldDbName(DATABASE_NAME))
  }

  companion object {
    val TABLE_COLLECTION = "collection"
    val COLUMN_APP = "app"
    val COLUMN_ID = "id"
    val COLUMN_LAST_VISIT = "last_visit"
    val COLUMN_CHECKSUM = "checksum"
    val COLUMN_COLLECTION = "collection"//json value

    private val DATABASE_NAME = "eelcdb.db"
    val DATABASE_VERSION = 1

    internal val DATABASE_CREATE = "create table IF NOT EXISTS " + TABLE_COLLECTION + "(" +
            COLUMN_APP + " INTEGER NOT NULL, " +
            COLUMN_ID + " INTEGER NOT NULL, " +
            COLUMN_LAST_VISIT + " INTEGER NOT NULL, " +
            COLUMN_COLLECTION + " TEXT, " +
            COLUMN_CHECKSUM + " TEXT, " +
            "PRIMARY KEY (" + COLUMN_APP + ", " + COLUMN_ID + ") );"

    fun GetDBName(): String {
      return DATABASE_NAME
    }
  }
}
