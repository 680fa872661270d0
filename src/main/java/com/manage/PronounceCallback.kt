/*
 * Handles the end of a pronunciation download: on success it plays the downloaded file, then
 * clears the URL from the in-progress set.
 */
package com.manage

import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.ZActivity
import java.io.File

class PronounceCallback(
    private val sound: File,
    private val act: ZActivity,
    private val url: String
) : (Boolean, ByteArray) -> Unit {
	override fun invoke(success: Boolean, resp: ByteArray) {
		try {
			if (success) {
                // Play only if this is still the most recently requested pronunciation
                if (sound.absolutePath == WordInformationManager.lastPronounceRequestFile) {
                    WordInformationManager.PlayFile(act, sound)
                }
			}
		} catch (e: Exception) {
			ELog.Log("*** get pronounciation io error ***")
			ELog.Log(EelException.GetErrorInfo(e))
		}

        // Runs after the try block, so the URL is removed whether the download succeeded, failed,
        // or playback threw.
        WordInformationManager.downloadingUrls.remove(url)
	}
}
