/*
 * Adapts a Runnable into a dialog callback that ignores the dialog and just runs it.
 */
package com.manage

import com.afollestad.materialdialogs.MaterialDialog

class AddDictionaryDismissCallback(
    private val onFinish: Runnable
) : (MaterialDialog) -> Unit {
    override fun invoke(_dialog: MaterialDialog) {
        onFinish.run()
    }
}
