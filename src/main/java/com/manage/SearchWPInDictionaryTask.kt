package com.manage

import android.database.sqlite.SQLiteDatabase
import com.exception.ELog
import com.exception.EelException
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.util.ZActivity
import java.util.zip.GZIPInputStream

/**
 * Looks wp up in an offline dictionary file and sends Triple(wsHash, wp, definition) to the handler;
 * the definition is null when the word is missing and errorMessage when the file cannot be read.
 * DATA_RAW definitions are text; the others are blobs: gzip (DATA_ZIP), ResourceManager's cipher
 * (DATA_ENC), or the cipher over gzip (DATA_ZIP_ENC).
 */
class SearchWPInDictionaryTask(private val dicLocation: String, private val dicType: Int, private val errorMessage: String,
                               private val wp: String, private val wsHash: Int, private val handler: ZActivity.Companion.WeakReferenceHandler) : Runnable {
    override fun run() {
        var html: String? = null
        try {
            // Read-only, and NO_LOCALIZED_COLLATORS lets the file be opened without an
            // android_metadata table.
            val db = SQLiteDatabase.openDatabase(dicLocation, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            try {
                // A case-insensitive match on the trimmed word, at most one row.
                db.query(WordInformationManager.TABLE_DICTIONARY, arrayOf(WordInformationManager.COLUMN_DEFINITION), WordInformationManager.COLUMN_WORD + "=? COLLATE NOCASE", arrayOf(wp.trim()), null, null, null, "1").use {
                    html = if (!it.moveToFirst()) null else if (dicType == Dictionary.DATA_RAW) it.getString(0) else {
                        var bytes = it.getBlob(0)
                        // Decryption comes before unzipping, because DATA_ZIP_ENC is the cipher
                        // over gzip.
                        if (dicType == Dictionary.DATA_ENC || dicType == Dictionary.DATA_ZIP_ENC)
                            bytes = ResourceManager.GetDecryptionCipher().doFinal(bytes)
                        if (dicType == Dictionary.DATA_ZIP || dicType == Dictionary.DATA_ZIP_ENC)
                            bytes = GZIPInputStream(bytes.inputStream()).use { z -> z.readBytes() }
                        String(bytes, Charsets.UTF_8)
                    }
                }
            } finally {
                db.close()
            }
        } catch (e: Exception) {
            ELog.Log("*** dictionary search error: $dicLocation ***\n" + EelException.GetErrorInfo(e))
            // Any failure, a bad blob included, gives errorMessage rather than null, so a read
            // error is told apart from a missing word.
            html = errorMessage
        }
        // Sent in every case: found, missing or failed.
        handler.obtainMessage(0, Triple(wsHash, wp, html)).sendToTarget()
    }
}
