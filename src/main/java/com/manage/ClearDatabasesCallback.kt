/*
 * Deletes the file of each of the five DatabaseManager databases and then reopens all five through
 * the same shared handles; the progress callback is never called.
 */
package com.manage

import com.database.CollectionDatabaseHelper
import com.database.LeitnerDatabaseHelper
import com.database.PartDatabaseHelper
import com.database.StatisticsDatabaseHelper
import com.database.WPDatabaseHelper
import com.talvelio.common.util.ZApplication

object ClearDatabasesCallback : ((Int, Int, String, Boolean) -> Unit) -> Unit {

	override fun invoke(onProgress: (Int, Int, String, Boolean) -> Unit) {
		DatabaseManager.wpDatabase.DeleteFile(ZApplication.appContext, WPDatabaseHelper.GetDBName())
		DatabaseManager.partDatabase.DeleteFile(ZApplication.appContext, PartDatabaseHelper.GetDBName())
		DatabaseManager.statisticsDatabase.DeleteFile(ZApplication.appContext, StatisticsDatabaseHelper.GetDBName())
		DatabaseManager.leitnerDatabase.DeleteFile(ZApplication.appContext, LeitnerDatabaseHelper.GetDBName())
		DatabaseManager.collectionDatabase.DeleteFile(ZApplication.appContext, CollectionDatabaseHelper.GetDBName())

		// Opens run only after all five deletes have finished, in the same order as the deletes.
		// Skipping them would leave callers holding the handles exactly as DeleteFile left them.
		DatabaseManager.wpDatabase.Open(ZApplication.appContext)
		DatabaseManager.partDatabase.Open(ZApplication.appContext)
		DatabaseManager.statisticsDatabase.Open(ZApplication.appContext)
		DatabaseManager.leitnerDatabase.Open(ZApplication.appContext)
		DatabaseManager.collectionDatabase.Open(ZApplication.appContext)
	}
}
