package com.manage

import com.manage.DatabaseManager.Companion.collectionDatabase
import com.talvelio.common.util.ZApplication.Companion.appContext

import java.io.File

class RemoveCollectionAction(private val appNum: Int, private val collectionId: Int) : ((Int, Int, String?, Boolean?) -> Unit) -> Boolean {

    override fun invoke(unused: (Int, Int, String?, Boolean?) -> Unit): Boolean {
        collectionDatabase.RemoveCollection(appNum, collectionId)
        // Returns only whether the cached file "c_<appNum>_<collectionId>" (the name
        // CollectionDownloadAction writes) was deleted; the database row is removed either way.
        return File(appContext.filesDir, "c_${appNum}_$collectionId").delete()
    }
}
