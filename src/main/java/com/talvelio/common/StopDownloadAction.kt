/*
 * Cancels the download for a lesson's main text URL and for the media URL of each PartContent
 * child; other child types and the index array are ignored.
 */
package com.talvelio.common

import com.database.PartData.PartContent
import com.database.PartData.PartLesson
import com.manage.DownloadManager

object StopDownloadAction : Function2<PartLesson, IntArray, Unit> {
    override fun invoke(lesson: PartLesson, indices: IntArray) {
        // main item
        DownloadManager.CancelDownload(lesson.urlText)

        // stop childs
        lesson.children?.forEach { part ->
            if (part is PartContent) DownloadManager.CancelDownload(part.urlMedia)
        }
    }
}
