/*
 * Opens the five databases in a fixed order with the application context, reporting progress
 * before each open and once more after the last one.
 */
package com.manage

import com.manage.DatabaseManager.Companion.collectionDatabase
import com.manage.DatabaseManager.Companion.leitnerDatabase
import com.manage.DatabaseManager.Companion.partDatabase
import com.manage.DatabaseManager.Companion.statisticsDatabase
import com.manage.DatabaseManager.Companion.wpDatabase
import com.talvelio.common.util.ZApplication.Companion.appContext

object OpenDatabasesAction : ((Int, Int, String?, Boolean?) -> Unit) -> Unit {

    override fun invoke(progress: (Int, Int, String?, Boolean?) -> Unit) {
        // There are six steps for five databases: one before each open, plus a final 6 of 6 that
        // signals all five are open.
        val databaseCount = 6
        progress(1, databaseCount, null, null)
        wpDatabase.Open(appContext)
        progress(2, databaseCount, null, null)
        partDatabase.Open(appContext)
        progress(3, databaseCount, null, null)
        statisticsDatabase.Open(appContext)
        progress(4, databaseCount, null, null)
        leitnerDatabase.Open(appContext)
        progress(5, databaseCount, null, null)
        collectionDatabase.Open(appContext)
        progress(databaseCount, databaseCount, null, null)
    }
}
