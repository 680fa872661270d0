package com.manage

import android.view.View
import com.talvelio.common.util.ZActivity

// Selects tab index of the description toolbar; -1 (the close button) hides the pager.
class UpdateDictionaryListClickListener(private val act: ZActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The index is fixed when the listener is made, one listener per tab.
        WordInformationManager.SelectWordDescription(act, index)
    }
}
