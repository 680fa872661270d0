package com.talvelio.common

import com.database.PartData.PartCommon
import com.database.PartData.PartContent
import com.exception.ELog
import com.exception.EelException
import com.manage.ResourceManager
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref.IntRef

/**
 * Message codes sent to handler: 0 is progress (title, done, total), 1 is an error string id, 2 is
 * interrupted.
 */
class MoveResourcesRunnable(private val dialog: PartActionDialog,
                            private val part: PartCommon,
                            private val handler: WeakReferenceHandler,
                            private val storage: ResourceManager.Storage) : Runnable {
    override fun run() {
        try {
            // count and ind both cover only the lessons whose main resource is stored.
            val count = IntRef().also { part.ApplyToAllLessons(null, LessonCounter(it)) }.element
            var ind = 0
            part.ApplyToAllLessons(null) { lesson, _ ->
                if (Thread.currentThread().isInterrupted) {
                    return@ApplyToAllLessons
                }

                // main resource
                if (ResourceManager.ResourceLocation(lesson) != ResourceManager.Storage.NONE) {
                    dialog.sendMessage(handler, 0, lesson.title.value, ind, count)
                    ResourceManager.MoveResourceToStorage(lesson, storage)
                    ind++
                }

                // part resources
                lesson.children?.forEachIndexed { partInd, part ->
                    if (Thread.currentThread().isInterrupted) {
                        return@ApplyToAllLessons
                    }
                    // Child resources are moved without any progress message and do not advance
                    // ind.
                    if (part is PartContent) {
                        if (ResourceManager.ResourceLocation(lesson, partInd) != ResourceManager.Storage.NONE) {

                            // move part resource
                            ResourceManager.MoveResourceToStorage(lesson, partInd, storage)
                        }
                    }
                }
            }
            // This is reached after the traversal returns; once interrupted, every remaining lesson
            // callback returned at once and only the interruption is reported.
            if (Thread.interrupted()) dialog.sendMessage(handler, 2, "", 0, 0) else dialog.sendMessage(handler, 0, "", count, count)
        } catch (ex: Exception) {
            // status
            ELog.Log("*** move resource error ***")
            ELog.Log(EelException.GetErrorInfo(ex))

            // error message
            val errorMsg = when (ex) {
                is ResourceManager.SDCardException -> R.string.move_resource_error_sd_not_available
                is FileNotFoundException -> R.string.move_resource_error_no_space_left
                else -> R.string.move_resource_error
            }
            // FileNotFoundException is reported as lack of space. Resources moved before the
            // failure are not moved back here.
            dialog.sendMessage(handler, 1, errorMsg, 0, 0)
        }
    }

}
