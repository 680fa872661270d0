/*
 * Builds the dialog's file list by walking the lessons that dialog.part.ApplyToAllLessons visits.
 * For each lesson it records its main resource and every PartContent child as a FileData entry in
 * dialog.files, keyed by resource name, with location, size and download progress. After each
 * lesson it calls UpdateUi.
 */
package com.talvelio.common

import com.database.PartData.PartContent
import com.database.PartData.PartLesson
import com.manage.DownloadManager
import com.manage.ResourceManager
import java.io.File
import java.util.regex.Pattern

class GatherInfoAction(private val dialog: PartActionDialog) : Function0<Unit> {
    override fun invoke() {
        // The size passed in is only a fallback; whenever ResourceLocation is not NONE it is
        // replaced by the stored file's length, so a main item only gets a size once stored.
        val addToFiles = { lesson: PartLesson, partIndex: Int?, url: String, size: Long ->
            val name = if (partIndex == null) lesson.GetResourceName()
            else (lesson.children!![partIndex] as PartContent).GetResourceName(lesson.id)
            val loc = ResourceManager.ResourceLocation(lesson, partIndex)

            // size
            var size = size
            if (loc != ResourceManager.Storage.NONE)
                size = File(ResourceManager.GetResourcePath(lesson, partIndex)).length()

            val progress = DownloadManager.GetDownloadProgress(url)
            synchronized(dialog.files) {
                // Written under a lock on the map itself; an entry with the same name replaces the
                // earlier one.
                dialog.files[name] = PartActionDialog.FileData(loc, size, progress)
            }
        }
        // The interrupt flag is kept, so once it is set every remaining lesson's callback returns at
        // once, skipping its children and UpdateUi.
        dialog.part.ApplyToAllLessons(null) { lesson, _ ->
            // stop if interrupted
            if (Thread.currentThread().isInterrupted) return@ApplyToAllLessons

            // add main item
            addToFiles(lesson, null, lesson.urlText, 0)

            // add childs
            lesson.children?.forEachIndexed { index, part ->
                // stop if interrupted
                if (Thread.currentThread().isInterrupted) return@ApplyToAllLessons

                // examine child
                if (part is PartContent) {
                    // Lowercased text such as "1.5mb" gives group 1 "1.5" and group 2 "m", so 1.5
                    // * 1048576 = 1572864. Text such as "1.5 mb" or "2gb" fails and gives 0.
                    val pattern = Pattern.compile("^(\\d*\\.?\\d+)([km])(?:b)$")
                    val matcher = pattern.matcher(part.size.toLowerCase())
                    val size: Long =
                            if (matcher.find()) {
                                val mag = when (matcher.group(2)) {
                                    "k" -> 1024
                                    "m" -> 1024 * 1024
                                    else -> 0
                                }
                                (matcher.group(1).toFloat() * mag).toLong()
                            } else 0
                    addToFiles(lesson, index, part.urlMedia, size)
                }
            }

            // update UI
            dialog.UpdateUi()
        }
    }
}
