/*
 * Sends the ids of the given collections to the server and, for each returned checksum that
 * differs from the local one, posts a download-and-cache of that collection onto the outer
 * callback's handler. The response is parsed as a JSON object keyed by collection id in text form.
 * Both a failed request and a parse error invoke outer.onFailure, if it is set. When this request
 * is the last in its queue, updateCollectionRunning is cleared once the response has been handled,
 * whether it succeeded or not.
 */
package com.manage

import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZApplication.Companion.appCodeToName
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager.Companion.DownloadAndCacheCollection
import com.manage.DatabaseManager.Companion.updateCollectionRunning

import org.json.JSONArray
import org.json.JSONObject

/**
 * checksums maps each collection id to its locally held checksum; finalInQueue marks the one
 * request that clears the running flag.
 */
internal class CollectionChecksumRequestAction(private val outer: CheckCollectionChecksumsCallback, private val checksums: Map<Int, String>, private val appNum: Int, private val finalInQueue: Boolean) : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    /**
     * The progress callback is never called; all result handling happens in the NetworkIO
     * completion lambda.
     */
    override fun invoke(unused: (Int, Int, String?, Boolean?) -> Unit) {
        val requestJs = JSONObject()
        val array = JSONArray()
        // Only the ids are sent, so keys {3, 7} give {"ids":[3,7]}; the checksums stay local for
        // the comparison below.
        for (i in checksums.keys) array.put(i)
        requestJs.put("ids", array)

        NetworkIO(
            "get collection checksum", "collection.php", "POST", appCodeToName[appNum]!!, NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false, null, null,
            requestJs,
            null, null, null, null, null,
            { success: Boolean, response: ByteArray ->
                if (success)
                    try {
                        val responseJs = JSONObject(String(response))
                        for (i in responseJs.keys()) {
                            // A key that is not a number throws here and ends up in the catch
                            // below.
                            val cId = i.toInt()
                            // An id absent from checksums compares against null, never matches and
                            // is downloaded too; local "a1" against server "b2" triggers a
                            // download, while equal strings skip it.
                            if (responseJs.getString(i) != checksums[cId]) outer.handler.post { DownloadAndCacheCollection(appNum, cId) }
                        }
                    } catch (e: Exception) {
                        ELog.Log("*** parsing collection checksums failed ***")
                        ELog.Log(String(response))
                        ELog.Log(EelException.GetErrorInfo(e))
                        // Downloads posted before the parse failure still run.
                        outer.onFailure?.invoke()
                    }
                else
                    outer.onFailure?.invoke()
                // Sits after both branches, so the flag is cleared on failure as well as success.
                if (finalInQueue) updateCollectionRunning = false

            }
        ).Start()
    }
}
