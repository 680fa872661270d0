/*
 * Handles a dictionary row's Download button. It either asks the user to buy the features plan or
 * starts fetching the dictionary file, placing it under DIR_DICTIONARY by its file name. If
 * starting the download fails, it logs the error and shows a short toast.
 */
package com.manage

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.exception.ELog
import com.exception.EelException
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.R
import com.talvelio.common.util.ZActivity
import com.tonyodev.fetch2.Priority
import java.io.File

// Offline dictionaries need the features plan; the file goes to the storage chosen in the settings.
class ShowDictionariesDownloadClick(private val dictionary: Dictionary, private val act: ZActivity, private val layout: LinearLayout, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The dialog closes before the plan check, so it is gone whichever way the click ends:
        // purchase prompt, download or error toast.
        dialog.dismiss()
        if (!PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false)) {
            PurchaseManager.ShowPurchaseRequiredDialog(act, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_dictionary)
            return
        }
        // Only "0" or a missing setting gives EXTERNAL; any other stored value gives SD.
        val storage = if (SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0") ResourceManager.Storage.EXTERNAL else ResourceManager.Storage.SD
        try {
            DownloadManager.StartDownload(dictionary.urlOffline, ResourceManager.DIR_DICTIONARY + File.separator + dictionary.fileName, storage, Priority.NORMAL)
        } catch (e: Exception) {
            ELog.Log("*** dictionary download error ***\n" + EelException.GetErrorInfo(e))
            Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }
}
