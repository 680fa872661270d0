/*
 * A ListPreference whose popup rows draw each entry in a typeface picked from that entry's value.
 * The dialog adapter and the menu adapter both go through buildAdapter and differ only in row
 * layout. Adapter lets the base class build or recycle each row, then setup() sets the font on its
 * text1 view.
 */
package com.talvelio.common.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.talvelio.common.R

import net.xpece.android.support.preference.ListPreference
import net.xpece.android.support.widget.CheckedTypedItemAdapter

class FontListPreference : ListPreference {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun buildSimpleDialogAdapter(context: Context): SpinnerAdapter {
        return buildAdapter(context, R.layout.asp_select_dialog_item)
    }

    override fun buildSimpleMenuAdapter(context: Context): SpinnerAdapter {
        return buildAdapter(context, R.layout.asp_simple_spinner_dropdown_item)
    }

    private fun buildAdapter(context: Context, @LayoutRes layout: Int): SpinnerAdapter {
        // Both arrays must be set, or !! throws. setup() indexes entryValues by the entries'
        // positions, so entryValues needs at least as many items as entries.
        return Adapter(context, layout, entries!!, entryValues!!)
    }

    class Adapter(context: Context, @LayoutRes layout: Int,
                  items: Array<CharSequence>, val entryValues: Array<CharSequence>)
        : CheckedTypedItemAdapter<CharSequence>(context, layout, android.R.id.text1, items) {

        /**
         * The dropdown rows and the collapsed view both get the font, so the chosen item shows in
         * its own typeface too.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            setup(position, view)
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            setup(position, view)
            return view
        }

        /**
         * This runs on every bind, including recycled views, so each branch assigns a typeface and
         * a reused row never keeps the previous row's font.
         */
        private fun setup(position: Int, view: View) {
            val tv = view.findViewById<View>(android.R.id.text1) as TextView
            val value = entryValues[position].toString()

            // Values must parse as Int, or NumberFormatException is thrown. For example "1" loads
            // the Bookerly asset, while "2" or "-1" fall through to Typeface.DEFAULT.
            when (value.toInt()) {
                0 -> tv.typeface = Typeface.createFromAsset(context.assets, "fonts/arial.ttf")
                1 -> tv.typeface = Typeface.createFromAsset(context.assets, "fonts/Bookerly_Regular.ttf")
                else -> tv.typeface = Typeface.DEFAULT
            }

        }
    }
}
