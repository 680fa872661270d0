/*
 * Shows the given list popup on every click, whatever view was clicked.
 */
package com.talvelio.common

import android.view.View
import android.widget.ListPopupWindow

internal class ShowListPopupOnClick(private val sList: ListPopupWindow) : View.OnClickListener {
    override fun onClick(v: View?) {
        sList.show()
    }
}
