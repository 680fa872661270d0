package com.talvelio.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

// A row of five faces, from angry to happy; tapping face i sets the rating to i (1..5), 0 is none
class SmileBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Order matters: face i stands for rating i + 1.
     */
    private val faces = arrayOf("\uD83D\uDE20", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE00")
    private var rating = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        faces.forEachIndexed { i, face ->
            addView(TextView(context).apply {
                text = face
                textSize = 32f
                gravity = Gravity.CENTER
                // Ratings start at 1; 0 is kept for no choice, which fades every face.
                setOnClickListener { setRating(i + 1) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // This runs after all five children exist, so the fade reaches each of them.
        setRating(0)
    }

    fun getRating(): Int = rating

    fun setRating(value: Int) {
        // Out-of-range values are clamped, e.g. 9 becomes 5 and -1 becomes 0.
        rating = value.coerceIn(0, faces.size)
        // The chosen face is full, the others are faded
        (0 until childCount).forEach { getChildAt(it).alpha = if (it + 1 == rating) 1f else 0.35f }
    }
}
