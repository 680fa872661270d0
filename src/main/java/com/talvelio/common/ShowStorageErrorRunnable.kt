/*
 * Shows a non-cancelable dialog saying external storage is unavailable. Its positive button closes
 * the activity through StorageErrorDialogAction, and the negative button has no click action.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog

internal class ShowStorageErrorRunnable(val activity: PlayerActivity) : Runnable {
    override fun run() {
        MaterialDialog(activity)
            .message(R.string.external_storage_not_available)
            .cancelable(false)
            .positiveButton(R.string.change_external_storage_settings, click = StorageErrorDialogAction(this))
            .negativeButton(R.string.no)
            .apply {
                activity.ConfigMaterialDialogComponents(this)
                show()
            }
    }
}
