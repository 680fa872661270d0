/*
 * Deletes the resources of the dialog part's lessons on a background thread while a progress
 * dialog is shown. The worker reports through a weak-reference handler: code 0 for progress
 * (title, done, total), 1 for an error string id, and 2 for interruption. The progress dialog is
 * given the thread before the thread is started.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog
import com.exception.ELog
import com.exception.EelException
import com.manage.ResourceManager
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler

class RemoveResourcesAction(private val dialog: PartActionDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(materialDialog: MaterialDialog) {
        // create handler
        val handler = WeakReferenceHandler(dialog.progressHandler)

        // create thread
        val thread = Thread(object: Runnable {
            override fun run() {
                try {
                    val count = dialog.CountLessons()
                    var ind = 0
                    dialog.part.ApplyToAllLessons(null) { lesson, _ ->
                        if (Thread.currentThread().isInterrupted) return@ApplyToAllLessons

                        dialog.sendMessage(handler, 0, lesson.title.value, ind, count)
                        ResourceManager.DeleteResource(lesson)
                        ind++
                    }
                    // Thread.interrupted() also clears the flag. After an interrupt, a code 2
                    // message is sent in place of the final (count, count) progress.
                    if (Thread.interrupted()) dialog.sendMessage(handler, 2, "", 0, 0) else dialog.sendMessage(handler, 0, "", count, count)
                } catch(ex: Exception) {
                    // log
                    ELog.Log("*** delete resource error ***")
                    // Any exception ends the whole pass: lessons not yet reached keep their
                    // resources, and only the generic errorFeedback id is reported.
                    ELog.Log(EelException.GetErrorInfo(ex))

                    // show central message
                    dialog.sendMessage(handler, 1, R.string.errorFeedback, 0, 0)
                }
            }
        })

        // progress dialog
        dialog.ShowProgressDialog(thread, R.string.remove_file)

        // thread start
        thread.start()
    }

}
