/*
 * Given checksums, an app number and a last-in-queue flag, it submits a
 * CollectionChecksumRequestAction to DatabaseManager's LPR_DOWNLOAD pool and returns the resulting
 * Future.
 */
package com.manage

import android.os.Handler
import java.util.concurrent.Future

internal class CheckCollectionChecksumsCallback(val handler: Handler, val onFailure: (() -> Unit)?)
:
    (Map<Int, String>, Int, Boolean) -> Future<*> {
    override fun invoke(checksums: Map<Int, String>, appNum: Int, finalInQueue: Boolean): Future<*> {
        return DatabaseManager.submit("checking collection's checksum", -1, false, false,
            DatabaseManager.Pool.LPR_DOWNLOAD, CollectionChecksumRequestAction(
                this, checksums, appNum, finalInQueue
            )
        )
    }
}
