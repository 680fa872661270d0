/*
 * Checks the server's word database version and, when UpdateWordDatabaseRequired asks for it,
 * downloads the new database file, checks its version and merges it into the local word database.
 * Progress is reported as 20 after the version reply and 20 to 80 during the download. The merge
 * then runs as a separate DatabaseManager task with its own 0 to 100 progress.
 * DatabaseManager.UpdateWordDatabaseRunning is cleared when the run fails, needs no update, asks
 * for an upgrade, or finishes merging.
 */
package com.manage

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import com.database.WPDatabase
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication
import java.io.File
import org.json.JSONObject

internal class UpdateWordDatabaseCallback(private val handler: Handler?, private val resultHandler: Handler)
:
    ((Int, Int, String?, Boolean?) -> Unit) -> Unit {
    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        // The first request asks database.php for its version with request=version and returns the
        // raw reply bytes; the rest of the flow runs inside its response callback.
        NetworkIO(
            "get wdb version", "database.php",
            "GET", null, NetworkIO.RETURN_BYTE_ARRAY,
            null, 0, 0, false,
            hashMapOf("request" to "version"),
            null, null, null, null,
            null, null, null,
            /* response = */ fun(
                success: Boolean, rs: ByteArray
            ) {
                if (success) {
                    try {
                        // Progress 20 of 100 marks the version reply as received, before it is
                        // parsed.
                        onProgress(20, 100, null, true)
                        val probableJson = String(rs)
                        // The reply must be JSON with an integer version field; bad text or a
                        // missing field throws into the catch below, which logs the reply and
                        // clears the running flag.
                        val remote = JSONObject(probableJson).getInt("version")
                        val updateWPDBRequired = DatabaseManager.UpdateWordDatabaseRequired(remote)
                        // The branch depends on UpdateWordDatabaseRequired: 1 starts the download,
                        // 3 reports that the local database needs an upgrade first, and any other
                        // value ends the run without changes.
                        if (updateWPDBRequired == 1) {
                            // The download is written to the app's files directory under "new_"
                            // plus the current database name, apart from the live database's file
                            // name.
                            val path = File(
                                ZApplication.appContext.filesDir, "new_" +
                                        WPDatabase.GetDBName()
                            ).absolutePath
                            NetworkIO(
                                "download word database",
                                "database.php", "GET", null, NetworkIO.RETURN_FILE,
                                path, 0, 0, false,
                                null, null, null, null, null, null, null,
                                /* progress = */ fun(done, total, _) {
                                    // Maps the download onto 20–80; for example, half done gives
                                    // 20 + 30 = 50. An unknown length (0 or -1) counts as 1.
                                    onProgress(20 + done * 60 / Math.max(1, total), 100, null, null)
                                },
                                /* response = */ fun(downloadSuccess: Boolean, downloadRs) {
                                    // A failed download logs the reply, stops progress at 80 with
                                    // the localized failure text and clears the running flag.
                                    if (!downloadSuccess) {
                                        ELog.Log("*** download word database failed ***")
                                        ELog.Log(String(downloadRs))
                                        onProgress(
                                            80,
                                            100,
                                            ZApplication.appLocaleContext.resources.getString(R.string.failed),
                                            null
                                        )
                                        DatabaseManager.UpdateWordDatabaseRunning = false
                                    } else {
                                        // On success the reply bytes hold the path the file was
                                        // saved to; it is opened read-only without localized
                                        // collators, to read its version and later its contents.
                                        val savedPath = String(downloadRs)
                                        val database = SQLiteDatabase.openDatabase(
                                            savedPath, null,
                                            SQLiteDatabase.OPEN_READONLY or
                                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS
                                        )
                                        val version = database.version
                                        // The file's own version must equal the version the server
                                        // reported; on a mismatch the database is closed, failure
                                        // is shown at 80, the flag is cleared and an
                                        // AssertionError is thrown.
                                        if (version != remote) {
                                            ELog.Log("*** WDB download and request version mismatch ***")
                                            onProgress(
                                                80,
                                                100,
                                                ZApplication.appLocaleContext.resources.getString(R.string.failed),
                                                null
                                            )
                                            database.close()
                                            DatabaseManager.UpdateWordDatabaseRunning = false
                                            throw AssertionError("version mismatch")
                                        }
                                        // The merge is handed to resultHandler, which first makes
                                        // sure WPs are cached and then submits a task that copies
                                        // the opened database into wpDatabase. That task scales
                                        // progress to percent, for example 300 of 1200 gives 25,
                                        // and clears the running flag only after UpdateDatabase
                                        // returns.
                                        resultHandler.post {
                                            DatabaseManager.CacheWPsIfDidnt()
                                            DatabaseManager.submit(
                                                "updating word db", R.string.updateWordDatabase,
                                                true, true,
                                                function = { innerOnProgress ->
                                                    val newVersion = database.version
                                                    DatabaseManager.wpDatabase
                                                        .UpdateDatabase(database) { done, total, _ ->
                                                            innerOnProgress(
                                                                done * 100 / total,
                                                                100,
                                                                null,
                                                                null
                                                            )
                                                        }
                                                    DatabaseManager.UpdateWordDatabaseRunning =
                                                        false
                                                    Unit
                                                })
                                        }
                                    }
                                },
                                false,
                                null
                            ).Start()
                        } else if (updateWPDBRequired == 3) {
                            // On result 3, both versions are logged and the handler is sent
                            // WP_DB_UPGRADE before the flag is cleared.
                            ELog.Log("Word database need to be upgraded first " +
                                    " local ver: " + DatabaseManager.wpDatabase.GetVersion() +
                                    "  server ver:" + remote)
                            DatabaseManager.SendMessage(
                                handler,
                                DatabaseManager.MessageType.WP_DB_UPGRADE,
                                null
                            )
                            DatabaseManager.UpdateWordDatabaseRunning = false
                        } else
                            DatabaseManager.UpdateWordDatabaseRunning = false
                    } catch (ex: Exception) {
                        ELog.Log("*** get word database version error ***")
                        ELog.Log(String(rs))
                        ELog.Log(EelException.GetErrorInfo(ex))
                        DatabaseManager.UpdateWordDatabaseRunning = false
                    }
                } else {
                    // A failed version request logs the reply bytes and clears the flag without
                    // reporting progress.
                    ELog.Log("*** get word database version failed ***")
                    ELog.Log(String(rs))
                    DatabaseManager.UpdateWordDatabaseRunning = false
                }
            },
            false,
            null
        ).Start()
    }
}
