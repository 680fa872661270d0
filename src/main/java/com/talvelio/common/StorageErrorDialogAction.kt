/*
 * Finishes the activity behind the storage error dialog, unless it is already finishing.
 */
package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog

internal class StorageErrorDialogAction(private val runnable: ShowStorageErrorRunnable) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        if(!runnable.activity.isFinishing)
            runnable.activity.finish()
    }
}
