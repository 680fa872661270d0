/*
 * Collects app-specific storage directories and offers file copy, move, zip, unzip, MD5 and
 * recursive delete helpers. getStorageDirectories builds its list in one of two ways: from the
 * platform's external files directories, or, when only one is reported, from environment variables
 * joined with the app's sub-path. It then creates each directory, tries to repair the first one
 * that fails, and falls back to the primary external files directory if the list ends up empty.
 * getDeviceExternalFilesDir takes the first entry of that list, while the remaining helpers work
 * on the paths they are given, and firstCall is shared state that limits the step-by-step logging
 * to the first directory scan.
 */
package com.talvelio.common.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.exception.ELog
import com.exception.EelException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object FileManager {

    /**
     * Returns a File to an output directory under /Android/data/.../files/dirName of the primary external storage.
     */
    fun getDeviceExternalFilesDir(context: Context, dirName: String?): File {
        // getStorageDirectories runs on every call, so the full scan, and any directory creation
        // it does, repeats each time; index 0 is the primary entry or the repaired or fallback
        // one.
        return if (dirName == null) {
            File(FileManager.getStorageDirectories(context)[0])
        } else {
            File(FileManager.getStorageDirectories(context)[0], dirName)
        }
    }

    private val DIR_SEPARATOR = Pattern.compile("/")
    /**
     * Cleared at the end of the first getStorageDirectories call, so the step-by-step diagnostics
     * appear once per process, while the empty-list messages are logged regardless.
     */
    private var firstCall = true

    fun getStorageDirectories(context: Context): Array<String> {
        val dirList = mutableListOf<String>()
        val externalDirs = ContextCompat.getExternalFilesDirs(context, null)
        // More than one entry means the platform reported secondary volumes; null entries stand
        // for volumes that are not currently available and are skipped.
        if (externalDirs.size > 1) {
            for (externalDir in externalDirs) {
                if (externalDir != null) dirList.add(externalDir.absolutePath)
            }
        } else {
            val externalDir = externalDirs[0]
            val external = externalDir.absolutePath
            val androidIndex = external.indexOf("Android")
            // Keeps the app-specific tail from "Android" onward, e.g.
            // /storage/emulated/0/Android/data/x/files gives Android/data/x/files, which is then
            // placed under each storage root below.
            val appSubPath = external.substring(androidIndex)
            val rawExternalStorage = System.getenv("EXTERNAL_STORAGE")
            val rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    dirList.add(File.separator + "storage" + File.separator + "sdcard0" + File.separator + appSubPath)
                } else {
                    dirList.add(
                        File(
                            rawExternalStorage,
                            appSubPath
                        ).absolutePath
                    )
                }
            } else {
                // Device has emulated storage; external storage paths should have
                // userId burned into them.
                val rawUserId: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val path =
                        Environment.getExternalStorageDirectory().absolutePath
                    // Splits e.g. /storage/emulated/0 into segments; a purely numeric last segment
                    // such as 0 is taken as the user id, and anything else yields an empty id.
                    val folders = DIR_SEPARATOR.split(path)
                    val lastFolder = folders[folders.size - 1]
                    val isDigit = try {
                        lastFolder.toInt()
                        true
                    } catch (ignored: NumberFormatException) {
                        false
                    }
                    if (isDigit) lastFolder else ""
                } else {
                    ""
                }
                if (TextUtils.isEmpty(rawUserId)) {
                    dirList.add(
                        File(
                            rawEmulatedStorageTarget,
                            appSubPath
                        ).absolutePath
                    )
                } else {
                    // With target /storage/emulated and id 0 this yields
                    // /storage/emulated/0/Android/data/x/files.
                    dirList.add(rawEmulatedStorageTarget + File.separator + rawUserId + File.separator + appSubPath)
                }
            }
            // Add a sdcard overload
            val rawSecondaryStorage = System.getenv("SECONDARY_STORAGE")
            if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                // SECONDARY_STORAGE may hold several roots joined by the path separator, and each
                // root gets its own entry; trailing empty pieces are dropped.
                rawSecondaryStorage.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                    dirList.add(
                        File(
                            it,
                            appSubPath
                        ).absolutePath
                    )
                }
            } else {
                // Consulted only when SECONDARY_STORAGE is empty.
                val path = System.getenv("EXTERNAL_SDCARD_STORAGE")
                if (!TextUtils.isEmpty(path)) {
                    dirList.add(File(path, appSubPath).absolutePath)
                }
            }
        }
        // Guarantees a non-empty list before validation; getExternalFilesDir is asserted non-null
        // here.
        if (dirList.size == 0) {
            val externalDir = context.getExternalFilesDir(null)!!
            dirList.add(externalDir.absolutePath)
            ELog.Log("Empty directory list adding ${dirList[0]}")
        }
        val iterator = dirList.listIterator()
        while (iterator.hasNext()) {
            // nextIndex is read before next() so that index refers to the current element. After a
            // removal the following element takes index 0, so whichever entry currently sits first
            // gets the repair attempt, while later entries that cannot be created stay in the list
            // unchanged.
            val index = iterator.nextIndex()
            val current = iterator.next()
            val testFile = File(current)
            // An entry passes if it already is a directory or if mkdirs creates it.
            if ((testFile.exists() && testFile.isDirectory) || testFile.mkdirs())
                continue
            if (firstCall) ELog.Log("dir creation fail $current")

            if (index == 0) {
                if (firstCall) ELog.Log("trying to fix external address")
                val variable = System.getenv("EXTERNAL_STORAGE")
                var result = false
                if (TextUtils.isEmpty(variable)) {
                    if (firstCall) ELog.Log("no enviroment variable")
                } else {
                    if (firstCall) ELog.Log("env variable is $variable")
                    val envFile = File(variable)
                    if (!envFile.exists()) {
                        if (firstCall) ELog.Log("env variable file is not found")
                    } else {
                        val dir = context.getExternalFilesDir(null)!!
                        val abs = dir.absolutePath
                        if (abs.toLowerCase().contains("android")) {
                            // Places the platform's own files path under EXTERNAL_STORAGE,
                            // matching "android" case-insensitively, e.g. /mnt/sdcard plus
                            // Android/data/x/files.
                            val subPath = abs.substring(abs.toLowerCase().indexOf("android"), abs.length)
                            val newPath = File(envFile, subPath)
                            if (newPath.exists()) {
                                if (firstCall) ELog.Log("app path currently available use this as fix " + newPath.absolutePath)
                                // set replaces the failing first entry in place, keeping its
                                // position in the list.
                                iterator.set(newPath.absolutePath)
                                result = true
                            } else {
                                if (!newPath.mkdirs()) {
                                    if (firstCall) ELog.Log("app path cannot be created by " + newPath.absolutePath)
                                } else {
                                    if (firstCall) ELog.Log("app path successfully created use this as fix " + newPath.absolutePath)
                                    iterator.set(newPath.absolutePath)
                                    result = true
                                }
                            }
                        } else {
                            if (firstCall) ELog.Log("external directory does not contain android " + abs)
                        }
                    }
                }
                if (result) {
                    if (firstCall) ELog.Log("external address fixed")
                    continue
                }
                if (firstCall) ELog.Log("external address fixing failed and will be removed")
                // remove is valid here because next was the last iterator move.
                iterator.remove()
            }
        }

        // Healing may have emptied the list, so the fallback is repeated;
        // getDeviceExternalFilesDir indexes [0] and relies on this.
        if (dirList.size == 0) {
            val externalDir = context.getExternalFilesDir(null)!!
            dirList.add(externalDir.absolutePath)
            ELog.Log("Empty directory after healing ${dirList[0]}")
        }

        if (firstCall) ELog.Log("external directories: \n $dirList")
        firstCall = false
        return dirList.toTypedArray()
    }

    /**
     * Copy file to an output location
     * @param input file to copy
     * @param output new file path
     */
    fun CopyFile(input: File, output: File) {

        // A missing source is a silent no-op; copyTo with overwrite true replaces an existing
        // destination.
        if (!input.exists()) {
            return
        }
        if (!output.parentFile.exists()) {
            output.parentFile.mkdirs()
        }

        input.copyTo(output, true)
    }

    /**
     * Move file to an output location and remove previous file
     * @param input file to copy
     * @param output new file path
     */
    fun MoveFile(input: File, output: File) {
        if (!input.exists()) {
            return
        }

        if (!output.parentFile.exists()) {
            output.parentFile.mkdirs()
        }

        try {
            // A false result from renameTo, e.g. across storage volumes, becomes an exception so
            // that the catch block falls back to copy then delete.
            if (!input.renameTo(output))
                throw RuntimeException("failed")

            if (input.exists()) {
                input.delete()
            }
        } catch (ex: Exception) {
            ELog.Log("*** File manager renamig failed ***")
            ELog.Log("from  " + input.absolutePath + "    to  " + output.absolutePath)
            ELog.Log(EelException.GetErrorInfo(ex))
            // The fallback is not wrapped, so a copy failure propagates to the caller before the
            // source is deleted.
            input.copyTo(output, true)
            input.delete()
        }
    }

    /**
     * Zip files to an output location
     * @param files files to be added to zip file
     * @param zipPath new zip file path
     */
    @Throws(IOException::class)
    fun Zip(files: Array<String>, zipPath: String) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipPath))).use { out ->
            for (file in files) {
                // Entries are flat and named by base name only, so directory structure is lost,
                // and two inputs with the same name make putNextEntry throw a ZipException for the
                // duplicate entry.
                val entry = ZipEntry(File(file).name)
                out.putNextEntry(entry)
                FileInputStream(file).copyTo(out)
            }
        }
    }

    /**
     * Extract zip to an output location
     * @param zipFile zip file
     * @param targetLocation output directory
     */
    @Throws(IOException::class)
    fun Unzip(zipFile: String, targetLocation: String) {
        // Canonical paths resolve ".." and symbolic links, so the prefix check below compares real
        // locations.
        val canonicalTarget = File(targetLocation).canonicalPath
        ZipFile(zipFile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                zip.getInputStream(entry).use { input ->
                    val targetFile = File(targetLocation, entry.name)
                    // An entry such as ../x resolves outside the target and aborts the whole
                    // extraction, though files written before it remain. The added separator stops
                    // a sibling such as /out2 from matching the target /out.
                    if (!targetFile.canonicalPath.startsWith(canonicalTarget + File.separator)) {
                        throw SecurityException("unsecure zip file")
                    }
                    // Directory entries become folders, and each file's parent folders are made.
                    if (entry.isDirectory) targetFile.mkdirs() else {
                        targetFile.parentFile?.mkdirs()
                        targetFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculate md5 hash of file's bytes
     * @param bytes file's bytes
     */
    @Throws(NoSuchAlgorithmException::class)
    fun calculateMD5(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(bytes)
        val messageDigest = digest.digest()
        // Signum 1 reads the digest as a positive number; toString(16) drops leading zeros, so a
        // digest starting with byte 0x0a gives 31 hex digits and the padding below restores the
        // leading 0.
        val number = BigInteger(1, messageDigest)
        var md5 = number.toString(16)
        // Fill to 32 chars
        md5 = String.format(Locale.ENGLISH, "%32s", md5)
        return md5.replace(' ', '0')
    }

    /**
     * Calculate md5 hash of file
     * @param updateFile file to extract md5 hash
     */
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    fun calculateMD5(updateFile: File): String {
        // Reads the whole file into memory before hashing; use closes the stream even if reading
        // fails.
        return calculateMD5(updateFile.inputStream().use { input ->
            input.readBytes()
        })
    }

    /**
     * Delete file or directory and all sub files
     * @param fileOrDirectory the directory to remove
     */
    fun deleteRecursive(fileOrDirectory: File) {

        if (!fileOrDirectory.exists())
            return

        // Children are removed first because delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }
        // A failed delete is logged and the method returns normally.
        if(!fileOrDirectory.delete())
            ELog.Log("cant remove file ${fileOrDirectory.absolutePath}")
    }

}
