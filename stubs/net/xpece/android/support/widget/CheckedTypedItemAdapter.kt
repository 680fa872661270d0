// Stand-in for xpece support-preference's CheckedTypedItemAdapter (not served): an ArrayAdapter
// whose rows (checkable views) are checked by the list that shows them.
package net.xpece.android.support.widget

import android.content.Context
import android.widget.ArrayAdapter

open class CheckedTypedItemAdapter<T>(context: Context, layout: Int, textViewId: Int, items: Array<T>)
    : ArrayAdapter<T>(context, layout, textViewId, items)
