package com.manage

import android.util.Base64
import com.database.PartData
import com.database.PartData.PartCommon
import com.database.PartData.PartContent
import com.database.PartData.PartLesson
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import java.io.File
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Resource files on the storages: a lesson's text and media live at
 * <storage root>/<DIR_CONTENTS>/<appNum>/<resource name> (the names PartData gives them), where the
 * first storage root is EXTERNAL and any further one SD. Also the cipher of the stored lesson
 * texts, the collections and the login shared between sibling apps.
 */
object ResourceManager {
    /**
     * NONE is a path under no storage root, or a file found on none.
     */
    enum class Storage { EXTERNAL, SD, NONE }

    class SDCardException(msg: String) : Exception(msg)

    const val DIR_CONTENTS = "content"
    const val DIR_DICTIONARY = "dictionary"
    const val DIR_PRONOUNCE = "pronounce"

    private val KEY = SecretKeySpec("lesson-data-key!".toByteArray(), "AES")
    private val IV = IvParameterSpec("lesson-data-iv-0".toByteArray())

    /**
     * Each call builds a new Cipher with the fixed key and IV, so callers on different threads
     * never share one.
     */
    fun GetCipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, KEY, IV) }

    fun GetDecryptionCipher() = GetCipher(Cipher.DECRYPT_MODE)

    fun GetDecryptionStream(input: InputStream): InputStream = CipherInputStream(input, GetDecryptionCipher())

    /**
     * The output is Base64 without line breaks, the form GetDecryptedString reads back.
     */
    fun GetEncryptedString(text: String): String =
        Base64.encodeToString(GetCipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /**
     * Throws if the text is not Base64 or was not made with this key and IV, which shows as bad
     * padding.
     */
    fun GetDecryptedString(text: String) = String(GetDecryptionCipher().doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)

    private fun Roots() = FileManager.getStorageDirectories(ZApplication.appContext)

    // existing file at relPath on any storage
    private fun Find(relPath: String) = Roots().map { File(it, relPath) }.firstOrNull { it.exists() }?.absolutePath

    /** Path below a storage root of the lesson's text, or with an index of that child's media. */
    fun ResourceDownloadPath(lesson: PartLesson, index: Int? = null) = DIR_CONTENTS + File.separator + lesson.appNum + File.separator +
            if (index == null) lesson.GetResourceName() else (lesson.children!![index] as PartContent).GetResourceName(lesson.id)

    fun GetResourcePath(lesson: PartLesson, index: Int? = null) = Find(ResourceDownloadPath(lesson, index))

    // a file named in a Leitner address; without an app number it is this app's
    fun GetResourcePath(appNum: Int, fileName: String) =
        Find(DIR_CONTENTS + File.separator + (if (appNum < 0) ZApplication.appNum else appNum) + File.separator + fileName)

    /** Paths of the index-th media and of the text, at INDEX_MEDIA and INDEX_TEXT, null where missing. */
    fun ResourceAvailable(lesson: PartLesson, index: Int): Array<String?> = arrayOfNulls<String>(2).also {
        it[PartData.INDEX_MEDIA] = GetResourcePath(lesson, index)
        it[PartData.INDEX_TEXT] = GetResourcePath(lesson)
    }

    fun ResourceLocation(fullPath: String): Storage {
        // The separator is appended so that a root such as /storage/sd does not match a path under
        // /storage/sd2.
        val i = Roots().indexOfFirst { File(fullPath).absolutePath.startsWith(File(it).absolutePath + File.separator) }
        // The first root is the device storage; any later root counts as SD.
        return if (i < 0) Storage.NONE else if (i == 0) Storage.EXTERNAL else Storage.SD
    }

    fun ResourceLocation(lesson: PartLesson, index: Int? = null) = GetResourcePath(lesson, index)?.let { ResourceLocation(it) } ?: Storage.NONE

    /** NONE unless every text and media of the part is stored; SD when all are on SD. */
    fun ResourceStorage(part: PartCommon): Storage {
        val found = HashSet<Storage>()
        part.ApplyToAllLessons(null) { lesson, _ ->
            found.add(ResourceLocation(lesson))
            lesson.children?.forEachIndexed { i, c -> if (c is PartContent) found.add(ResourceLocation(lesson, i)) }
        }
        // Mixed EXTERNAL and SD gives EXTERNAL. A part without lessons gives NONE.
        return if (found.isEmpty() || Storage.NONE in found) Storage.NONE else if (found == setOf(Storage.SD)) Storage.SD else Storage.EXTERNAL
    }

    @Throws(SDCardException::class)
    fun MoveResourceToStorage(relPath: String, storage: Storage) {
        val roots = Roots()
        // NONE throws IllegalArgumentException. SD needs a second root.
        require(storage != Storage.NONE)
        if (storage == Storage.SD && roots.size < 2) throw SDCardException("no SD card")
        val target = File(roots[if (storage == Storage.SD) 1 else 0], relPath)
        // Copies on the other roots are moved onto the target, and a copy already at the target
        // stays where it is.
        for (root in roots) File(root, relPath).let { if (it != target && it.exists()) FileManager.MoveFile(it, target) }
    }

    fun MoveResourceToStorage(lesson: PartLesson, storage: Storage) = MoveResourceToStorage(ResourceDownloadPath(lesson), storage)

    fun MoveResourceToStorage(lesson: PartLesson, index: Int, storage: Storage) = MoveResourceToStorage(ResourceDownloadPath(lesson, index), storage)

    /**
     * Deletes the copy on every root. A missing file only makes File.delete return false.
     */
    private fun Delete(relPath: String) = Roots().forEach { File(it, relPath).delete() }

    fun DeleteTextResource(lesson: PartLesson) = Delete(ResourceDownloadPath(lesson))

    fun DeleteMediaResource(lesson: PartLesson, index: Int) = Delete(ResourceDownloadPath(lesson, index))

    /**
     * The text goes first, then the media of each PartContent child; other children have no file.
     */
    fun DeleteResource(lesson: PartLesson) {
        DeleteTextResource(lesson)
        lesson.children?.forEachIndexed { i, c -> if (c is PartContent) DeleteMediaResource(lesson, i) }
    }
}
