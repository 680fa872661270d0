/*
 * Decrypts a lesson's text file with the ResourceManager cipher, reading it whole as UTF-8. The
 * text is passed, together with version and the audio flag, to lessonText.SetData. The resulting
 * flags, strings and milestones go to the UI thread through LoadTextResultRunnable. Any exception
 * instead reaches OnTextLoadingError on the UI thread.
 */
package com.talvelio.common

import com.exception.ELog
import com.manage.ResourceManager
import java.io.File
import java.io.FileInputStream
import javax.crypto.CipherInputStream

internal class LoadTextTask(
    val activity: PlayerActivity,
    private val version: Int
) : () -> Unit {

    override fun invoke() {
        // This placeholder is set first, so the error log below has text even when reading fails.
        activity.lessonTextStr = "empty lesson"

        var stream: CipherInputStream? = null

        try {

            val cipher = ResourceManager.GetDecryptionCipher()

            stream = CipherInputStream(
                FileInputStream(
                    File(
                        ResourceManager.GetResourcePath(activity.part!!)!!
                    )
                ), cipher
            )
            stream.use {
                activity.lessonTextStr = it.readBytes().toString(Charsets.UTF_8)
            }

            val cycle = activity.lessonText.SetData(activity.lessonTextStr!!, version, activity.isAudioLesson)

            activity.runOnUiThread(
                LoadTextResultRunnable(this, cycle)
            )

        } catch (e: Exception) {
            ELog.Log("Lesson text:\n${activity.lessonTextStr!!}")
            // Close errors are swallowed so the original exception still reaches
            // OnTextLoadingError.
            try {
                stream?.close()
            } catch (e: Exception) {
                // nothing to handle it
            }
            activity.runOnUiThread { activity.OnTextLoadingError(e) }
        }
    }
}
