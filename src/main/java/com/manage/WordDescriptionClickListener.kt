/*
 * On click, opens the word description selection at the index last saved under
 * "last_word_description_index", or index 0 if none is saved.
 */
package com.manage

import android.view.View
import com.talvelio.common.util.ZActivity

class WordDescriptionClickListener(private val act: ZActivity) : View.OnClickListener {
    override fun onClick(_view: View?) {
        val prefs = SettingsManager.appPreferences
        val lastSelected = prefs.getInt("last_word_description_index", 0)
        WordInformationManager.SelectWordDescription(act, lastSelected)
    }
}
