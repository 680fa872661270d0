/*
 * Writes timestamped lines to two kinds of file in the parent of the app's files directory: a
 * session log, and a persistent log that gets a new file on each open and keeps at most 30 files.
 * The session log is replaced on a normal open, after its previous contents are copied to the old
 * file. Open must run before Log or PersistentLog; until then, file writes are skipped. The two
 * writer fields are the shared state, and null means closed. The text getters close both writers,
 * read the files, then reopen in append mode.
 */
package com.exception

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.copyTo

/**
 * A crude logging class
 */
object ELog {
    /**
     * Set by Open to logfile.log; GetFile rebuilds the same path from ZApplication's context.
     */
    private var log: File? = null
    /**
     * Open only creates a writer while this is null, so repeated Open calls keep writing to the
     * same file until Close clears it.
     */
    private var logWriter: FileWriter? = null

    private var persistentLog: File? = null
    private var persistentLogWriter: FileWriter? = null

    /**
     * The previous session log is copied here, overwriting any earlier copy, whenever Open runs
     * with append false.
     */
    private var oldFileName = "logfileOld.log"
    private const val maxChar = 1000
    /**
     * Open the log file for writing, if already open, does nothing
     */

    fun Open() {
        Open(null);
    }

    fun Open(context: Context?= null) {
        if (context == null)
            Open(false, ZApplication.appContext)
        else Open(false, context)
    }

    /**
     * The context is dereferenced with !!, so it must be non-null whenever either writer still
     * needs opening. With append false, an existing logfile.log is first copied to the old file
     * and then truncated. With append true, its contents are kept. The persistent branch always
     * makes a new file, so each reopen starts a fresh persistent log.
     */
    fun Open(append: Boolean, context: Context?) {
        if (logWriter == null) {
            val appDir = context!!.filesDir.parent
            log = File(appDir, "logfile.log")
            try {
                if (log!!.exists() && !append) {
                    log!!.copyTo(File(appDir, oldFileName), true)
                }
                // Has no effect when the file already exists; FileWriter then truncates or appends
                // according to append.
                log!!.createNewFile()
                logWriter = FileWriter(log!!.absoluteFile, append)
            }
            catch (ex: IOException) {
                // On failure, logWriter stays null, so Log writes nothing to the file and the next
                // Open tries again.
                Log.e("eel", "error in creating log file: ${log!!.absolutePath}")
                Log.e("eel", EelException.GetErrorInfo(ex))
            }
        }

        if (persistentLogWriter == null) {

            val appDir = context!!.filesDir.parent
            var partialPath = "persistedLogs/logfile${System.currentTimeMillis()}.log"
            persistentLog = File(appDir, partialPath)
            if (!persistentLog!!.parentFile.exists())
                persistentLog!!.parentFile.mkdirs()

            // two log files may get created in the same millisecond, so add a counter until the name is free
            var i = 0
            while (persistentLog!!.exists()) {
                partialPath = "persistedLogs/logfile${System.currentTimeMillis()}_$i.log";
                persistentLog = File(appDir, partialPath)
                i++
            }

            try {
                persistentLog!!.createNewFile()
                persistentLogWriter = FileWriter(persistentLog!!.absoluteFile, append)
                // delete old logs
                val filesInFolder = persistentLog!!.parentFile.listFiles()
                // Files sort by path, so for names with the same number of digits the oldest
                // millisecond names come first. For example, 32 files gives indices 0 and 1
                // deleted, leaving 30.
                if (filesInFolder != null && filesInFolder.size > 30) {
                    filesInFolder.sort()
                    for (index in 0 until filesInFolder.size - 30) {
                        filesInFolder[index].delete()
                    }
                }
            }
            catch (ex: IOException) {
                Log.e("eel", "error in creating persistent log file: ${persistentLog!!.absolutePath}")
                Log.e("eel", EelException.GetErrorInfo(ex))
            }
        }
    }

    /**
     * Errors on close are ignored. Nulling both writers is what lets the next Open create them
     * again.
     */
    private fun Close() {
        try {
            logWriter?.close()
        } catch (e: IOException) {
        }
        logWriter = null

        try {
            persistentLogWriter?.close()
        } catch (e: IOException) {
        }
        persistentLogWriter = null
    }

    fun GetFile(): File {
        val appDir = ZApplication.appContext.filesDir.parent
        return File(appDir, "logfile.log")
    }

    fun GetFileOld(): File {
        val appDir = ZApplication.appContext.filesDir.parent
        return File(appDir, oldFileName)
    }


    /**
     * A missing file yields a placeholder line instead of throwing.
     */
    private fun ReadFile(file : File) : String {
        return if ( file.exists() ) file.bufferedReader().use {
            it.readText()
        } else "file not exist\n";
    }


    /**
     * Log the string, with current time.
     * @param sIn the message to write to the log
     */
    @Synchronized
    fun Log(sIn: String?) {
        val s = sIn ?: "null input to Log"
        // A new formatter is made on each call. The line is the date and time followed by two
        // spaces, then the message.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss  ", Locale.ENGLISH)
        val d = df.format(Date()) + s

        // File writing is skipped when Open has not run or failed. The line still goes to
        // Crashlytics below.
        if (logWriter != null) {
            try {
                logWriter!!.write(d + "\n")
                // Flushing every line puts it in the file before a crash or before the getters
                // read it.
                logWriter!!.flush()
            }
            catch (e: IOException) {
            }
        }
        Crashlytics.log(d)

    }

    /**
     * Log the string, with current time, to the persistent log, which is kept across app starts.
     * @param sIn the message to write to the log
     */
    @Synchronized
    fun PersistentLog(sIn: String?) {
        val s = sIn ?: "null input to Log"
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss  ", Locale.ENGLISH)
        val d = df.format(Date()) + s

        if (persistentLogWriter != null) {
            try {
                persistentLogWriter!!.write(d + "\n")
                persistentLogWriter!!.flush()
            }
            catch (e: IOException) {
            }
        }
    }


    @Synchronized
    fun GetCurrentText() : String {
        // Closing flushes and releases the writer. The reopen passes append true so the session
        // log continues instead of being moved to the old file.
        Close()
        val ret = ReadFile(GetFile())
        Open(true, ZApplication.appContext)
        return ret
    }

    /**
     * Reads without closing anything; that file has no writer.
     */
    fun GetOldText() : Any {
        return ReadFile(GetFileOld())
    }

    @Synchronized
    fun GetPersistentText() : String {

        // Closing makes the current persistent file complete on disk. The reopen below then starts
        // a new persistent file.
        Close()

        // read all persistent files
        val builder = StringBuilder("persistent log files:\n")
        val appDir = ZApplication.appContext.filesDir.parent
        val dir = File(appDir, "persistedLogs")
        if ( dir.exists() ) {
            val filesInFolder = dir.listFiles()
            if (filesInFolder != null) {
                filesInFolder.sort()
                // The index follows sort order, so number 0 is the earliest-sorting file.
                filesInFolder.forEachIndexed { index, file ->
                    builder.append("########## log number $index ${file.name}:\n")
                    builder.append( ReadFile(file))
                }
            }
        }

        Open(true, ZApplication.appContext)

        return builder.toString()
    }

}
