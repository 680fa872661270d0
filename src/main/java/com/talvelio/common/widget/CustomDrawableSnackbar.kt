/*
 * Builds a snackbar whose content is a custom inflated layout that also serves as its own
 * content-view callback. make() inflates the layout, wraps it, applies the activity's ScaleParams
 * to the message and action views, and sets the duration. setText and setAction return the same
 * instance, so calls can be chained after make().
 */
package com.talvelio.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.talvelio.common.util.ZActivity

class CustomDrawableSnackbar(parent: ViewGroup,
                             val content: CustomDrawableSnackbarContentLayout,
                             contentViewCallback: BaseTransientBottomBar.ContentViewCallback
) : BaseTransientBottomBar<CustomDrawableSnackbar>(parent, content, contentViewCallback) {

    fun setText(text: CharSequence): CustomDrawableSnackbar {
        content.message.text = text
        return this
    }

    /**
     * Only this call makes the action button visible; a null listener still leaves a button that
     * just dismisses.
     */
    fun setAction(listener: ((View) -> Unit)?): CustomDrawableSnackbar {
        content.action.visibility = View.VISIBLE
        content.action.setOnClickListener {
            listener?.invoke(it)
            dismiss()
        }
        return this
    }

    companion object {
        fun make(act: ZActivity, parent: ViewGroup,
                 duration: Int, @LayoutRes layoutId: Int): CustomDrawableSnackbar {
            val inflater = LayoutInflater.from(parent.context)
            // The cast throws ClassCastException if the layout's root is not a
            // CustomDrawableSnackbarContentLayout.
            val content = inflater.inflate(
                    layoutId, parent, false) as CustomDrawableSnackbarContentLayout
            // The same object goes in twice, as the shown view and as the callback, so its own
            // fade methods run on show and hide.
            val snackbar = CustomDrawableSnackbar(parent, content, content)

            // The flags are combined with bitwise or into a single mask argument.
            act.ScaleParams(content.message,
                    act.S_PADDING.or(act.S_TEXT_SIZE)
            )

            act.ScaleParams(content.action,
                    act.S_PADDING.or(act.S_SIZE).or(act.S_MARGIN)
            )

            snackbar.duration = duration
            return snackbar
        }
    }
}
