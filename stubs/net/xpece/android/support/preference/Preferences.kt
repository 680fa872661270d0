// Stand-ins for xpece support-preference's preference classes (not served): each hands on to the
// served androidx.preference class of the same kind, with the few members the app calls.
package net.xpece.android.support.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListAdapter
import android.widget.SeekBar
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import net.xpece.android.support.widget.CheckedTypedItemAdapter

open class CheckBoxPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.preference.CheckBoxPreference(context, attrs)

open class MultiSelectListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.preference.MultiSelectListPreference(context, attrs)

// a list whose choices are shown in a dialog through the adapter buildSimpleDialogAdapter gives
open class ListPreference : androidx.preference.ListPreference {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    open fun buildSimpleDialogAdapter(context: Context): SpinnerAdapter =
            CheckedTypedItemAdapter(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, entries)

    open fun buildSimpleMenuAdapter(context: Context): SpinnerAdapter = buildSimpleDialogAdapter(context)

    override fun onClick() {
        AlertDialog.Builder(context).setTitle(dialogTitle ?: title)
                .setSingleChoiceItems(buildSimpleDialogAdapter(context) as ListAdapter, findIndexOfValue(value)) { dialog, which ->
                    val newValue = entryValues[which].toString()
                    if (callChangeListener(newValue))
                        value = newValue
                    dialog.dismiss()
                }
                .setNegativeButton(negativeButtonText, null).show()
    }
}

// androidx's seek bar with an info text beside it and a listener of its own
open class SeekBarPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : androidx.preference.SeekBarPreference(context, attrs) {
    private var info: CharSequence? = null
    private var infoView: TextView? = null
    private var listener: SeekBar.OnSeekBarChangeListener? = null
    private var tracking = false

    fun setInfo(info: CharSequence?) {
        this.info = info
        infoView?.text = info
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        infoView = (holder.findViewById(androidx.preference.R.id.seekbar_value) as TextView?)?.apply { visibility = View.VISIBLE; text = info }
        (holder.findViewById(androidx.preference.R.id.seekbar) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(seekBar, progress, fromUser)
                if (fromUser && !tracking)
                    Sync(seekBar)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                tracking = true
                listener?.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                tracking = false
                listener?.onStopTrackingTouch(seekBar)
                Sync(seekBar)
            }
        })
    }

    // the bar's place becomes the value when the change listener accepts it, else the bar goes back
    private fun Sync(seekBar: SeekBar) {
        val newValue = min + seekBar.progress
        if (newValue != value) {
            if (callChangeListener(newValue))
                value = newValue
            else
                seekBar.progress = value - min
        }
    }
}

/**
 * A plain preference in this stub that opens no dialog on click, unlike xpece's
 * SeekBarDialogPreference, which edits its value in a seek bar dialog; progress here only reads
 * the stored int, 0 when none is stored.
 */
open class SeekBarDialogPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {
    val progress: Int get() = getPersistedInt(0)
}

// a color kept as an int, named through parallel lists of colors and names
open class ColorPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {
    var colors = IntArray(0)
    var colorNames = arrayOf<CharSequence>()
    /**
     * Only reads the stored int, 0 when none is stored; this stub opens no color picker on click,
     * unlike xpece's ColorPreference.
     */
    val color: Int get() = getPersistedInt(0)

    fun findIndexOfValue(value: Int) = colors.indexOf(value)

    fun getNameForColor(value: Int): CharSequence? = colorNames.getOrNull(findIndexOfValue(value))
}
