package com.manage

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.manage.WordInformationManager.Dictionary
import com.talvelio.common.util.ZActivity

// Moves the file to the other storage (the SD card, or back to the device).
class ShowDictionariesMoveClick(private val dictionary: Dictionary, private val act: ZActivity, private val layout: LinearLayout, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Anything not on SD, including a file under no known root, goes to SD.
        val storage = if (ResourceManager.ResourceLocation(dictionary.fileLocation) == ResourceManager.Storage.SD) ResourceManager.Storage.EXTERNAL else ResourceManager.Storage.SD
        WordInformationManager.MoveDictionary(act, dictionary, storage)
        dialog.dismiss()
    }
}
