/*
 * Deletes the files of the five databases one after another, sleeps one second on the calling
 * thread, then kills its own process. The progress callback is never called, and invoke does not
 * return normally once killProcess ends the process.
 */
package com.manage

import android.os.Process
import com.manage.DatabaseManager.Companion.collectionDatabase
import com.manage.DatabaseManager.Companion.leitnerDatabase
import com.manage.DatabaseManager.Companion.partDatabase
import com.manage.DatabaseManager.Companion.statisticsDatabase
import com.manage.DatabaseManager.Companion.wpDatabase
import com.talvelio.common.util.ZApplication.Companion.appContext

object RemoveAllDatabasesAndRestartAction : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(onProgress: (Int, Int, String?, Boolean?) -> Unit) {
        wpDatabase.RemoveFile(appContext)
        partDatabase.RemoveFile(appContext)
        statisticsDatabase.RemoveFile(appContext)
        leitnerDatabase.RemoveFile(appContext)
        collectionDatabase.RemoveFile(appContext)
        Thread.sleep(1000)
        // ends the process so the app starts again without the removed databases
        Process.killProcess(Process.myPid())
    }
}
