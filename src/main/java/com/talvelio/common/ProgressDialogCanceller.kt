package com.talvelio.common

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Only sets the interrupt flag; workers stop at their next check of it.
 */
class ProgressDialogCanceller(private val thread: Thread) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        thread.interrupt()
    }
}
