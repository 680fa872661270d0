package com.manage

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.util.ZActivity

// Removes the local file and the stored entry, after a confirmation.
class ShowDictionariesRemoveClick(private val dictionary: Dictionary, private val act: ZActivity, private val layout: LinearLayout, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // RemoveDictionary handles the confirmation and the removal, and it is given the dialog.
        WordInformationManager.RemoveDictionary(act, dialog, dictionary)
    }
}
