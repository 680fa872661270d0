package com.manage

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.util.ZActivity

// The Cancel button of a dictionary row in the dictionary dialog: stops the download and closes the
// dialog, whose dismissal refreshes the toolbar.
class ShowDictionariesCancelClick(private val dictionary: Dictionary, private val act: ZActivity, private val layout: LinearLayout, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The download is keyed by urlOffline, the same URL that ShowDictionariesDownloadClick
        // passes to StartDownload.
        DownloadManager.CancelDownload(dictionary.urlOffline)
        dialog.dismiss()
    }
}
