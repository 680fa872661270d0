/*
 * Disables the button, starts the download through the dialog, then asks the dialog to gather file
 * information again afterwards.
 */
package com.talvelio.common

import android.content.res.Resources
import android.view.View
import android.widget.Button

class StartDownloadClick(
        private val button: Button, private val resources: Resources, private val dialog: PartActionDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        button.isEnabled = false
        dialog.StartDownload()
        dialog.GatherInfo()
    }
}
