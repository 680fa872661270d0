/*
 * Click listener that shows the given ListPopupWindow on every click, whichever view was clicked.
 */
package com.talvelio.common

import android.view.View
import android.widget.ListPopupWindow

internal class PopupShowClickListener(private val sList: ListPopupWindow) : View.OnClickListener {
    override fun onClick(view: View) {
        sList.show()
    }
}
