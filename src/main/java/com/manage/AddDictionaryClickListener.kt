/*
 * Opens the add-dictionary dialog when the view is clicked, and refreshes the dictionary list
 * through WordInformationManager once that dialog reports completion.
 */
package com.manage

import android.view.View
import com.talvelio.common.util.ZActivity

class AddDictionaryClickListener(
    private val act: ZActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        WordInformationManager.AddDictionaryDialog(act, object : Runnable {
            override fun run() {
                WordInformationManager.UpdateDictionaryList(act)
            }
        })
    }
}
