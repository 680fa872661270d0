/*
 * Exposes app files to other apps through a ContentProvider that supports only two operations. A
 * query on the "file" path whose first selection argument equals a fixed string returns a cursor
 * of paths with short tags: four database files, the XML files in the files directory, and the
 * entries of the first two storage directories. openFile serves a path taken from a URI containing
 * "fileSend", read-only, and only if it lies under the database directory, the files directory or
 * a storage directory. Insert, update and delete always throw. The companion's uriMatcher is
 * shared, and each accepted query adds another pattern to it.
 */
package com.talvelio.common.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.database.LeitnerDatabaseHelper
import com.database.PartDatabaseHelper
import com.database.StatisticsDatabaseHelper
import com.database.WPDatabaseHelper

import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class DataProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val uriString = uri.toString()
        // Everything after "fileSend" (8 characters) is the path, so ".../fileSend/data/x.db"
        // yields "/data/x.db". A URI without the provider name followed by "/fileSend" gets null.
        if (uriString.contains("$PROVIDER_NAME/fileSend")) {
            // The file path follows the "fileSend" segment
            val start = uriString.indexOf("fileSend") + 8
            val end = uriString.length
            val filePath = uriString.substring(start, end)
            val file = File(filePath)
            // Paths outside the allowed folders are reported as not found rather than opened.
            if (!isInSharedFolder(file))
                throw FileNotFoundException(filePath)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        else
            return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Insert is not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("Update is not supported")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("Delete is not supported")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // Throws UnsupportedOperationException for any URI other than the "file" path, and for any
        // call whose first selection argument is missing or differs from the expected string.
        if (uriMatcher.match(uri) != FILE || selectionArgs == null || selectionArgs.size <= 0 || selectionArgs[0] != "QUERY_ACCESS_TOKEN_PLACEHOLDER") {
            throw  UnsupportedOperationException("Query is not supported")
        }
        var randomUUID = UUID.randomUUID().toString()
        randomUUID = randomUUID.replace("-", "")
        randomUUID = randomUUID.substring(0, 10)
        uriMatcher.addURI(PROVIDER_NAME, "$randomUUID/*", FILE_SEND)
        val columnNames = arrayOf("item", "description")
        val matrixCursor = MatrixCursor(columnNames)
        // Each row pairs an item with a tag; the database rows hold File objects from
        // getDatabasePath, while the other rows hold absolute path strings.
        matrixCursor.addRow(arrayOf(context!!.getDatabasePath(WPDatabaseHelper.GetDBName()), "db"))
        matrixCursor.addRow(arrayOf(context!!.getDatabasePath(PartDatabaseHelper.GetDBName()), "pdb"))
        matrixCursor.addRow(arrayOf(context!!.getDatabasePath(LeitnerDatabaseHelper.GetDBName()), "ldb"))
        matrixCursor.addRow(arrayOf(context!!.getDatabasePath(StatisticsDatabaseHelper.GetDBName()), "sdb"))
        for (item in context!!.filesDir.listFiles())
            if (item.absolutePath.endsWith("xml"))
                matrixCursor.addRow(arrayOf(item.absolutePath, "xml"))

        val storageDirs = FileManager.getStorageDirectories(context!!)
        // Only the first two storage directories are listed, tagged res0 and res1; a directory
        // that cannot be listed adds no rows.
        for (i in 0 until storageDirs.size)
            if (i < 2)
                for (item in File(storageDirs[i]).listFiles() ?: emptyArray())
                    matrixCursor.addRow(arrayOf(item.absolutePath, "res$i"))

        return matrixCursor
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Returns true only if the file's canonical path equals or lies below one of these: the parent
     * of the WPDatabaseHelper database, filesDir, or any storage directory. Without a context it
     * returns false.
     */
    private fun isInSharedFolder(file: File): Boolean {
        val ctx = context ?: return false
        val bases = mutableListOf<File?>(ctx.getDatabasePath(WPDatabaseHelper.GetDBName()).parentFile, ctx.filesDir)
        for (sd in FileManager.getStorageDirectories(ctx))
            bases.add(File(sd))
        // Canonical paths resolve ".." segments and symbolic links, so a path such as
        // "files/../../x" is compared at the place it really points to.
        val path = file.canonicalPath
        // Appending the separator means "/a/files2" does not match the base "/a/files", while
        // "/a/files/x" does.
        return bases.any { base ->
            base != null && base.canonicalPath.let { path == it || path.startsWith(it + File.separator) }
        }
    }


    companion object {
        internal val FILE = 0
        internal var FILE_SEND = 1

        internal var PROVIDER_NAME = "com.talvelio.DataProvider"

        internal val uriMatcher: UriMatcher

        /**
         * URIs that match no pattern return NO_MATCH; at startup only "file" is registered, mapped
         * to FILE.
         */
        init {

            PROVIDER_NAME = "com.talvelio.DataProvider"
            FILE_SEND = 1

            uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

            uriMatcher.addURI(PROVIDER_NAME, "file", FILE)
        }
    }

}
