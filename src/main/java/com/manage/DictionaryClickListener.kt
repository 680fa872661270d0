/*
 * Handles a click by passing its dictionary to WordInformationManager.AddDictionary and then
 * dismissing the dialog, so the choice is recorded before the dialog closes.
 */
package com.manage

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout

import com.talvelio.common.util.ZActivity

class DictionaryClickListener(
		private val dictionary: WordInformationManager.Dictionary,
		private val activity: ZActivity,
		private val layout: LinearLayout,
		private val dialog: Dialog
) : View.OnClickListener {

	override fun onClick(view: View) {

		WordInformationManager.AddDictionary(dictionary)
		dialog.dismiss()

	}
}
