/*
 * Adapts a no-argument function into a dialog callback that ignores the dialog.
 */
package com.manage

import com.afollestad.materialdialogs.MaterialDialog

class RemoveDictionaryDialogCallback(
    private val runner: () -> Unit
) : (MaterialDialog) -> Unit {
	override fun invoke(_dialog: MaterialDialog) {
		runner()
	}
}
