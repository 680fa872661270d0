/*
 * Draws a filled pie wedge over the image, sweeping clockwise from twelve o'clock by progress/max
 * of a full circle. Color, max and progress come from styled attributes at construction, and each
 * setter triggers a redraw. The overridden invalidate rebuilds the paint, so a new color takes
 * effect on the next draw. The three values are saved into a Bundle next to the superclass state
 * and restored from it.
 */
package com.talvelio.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.ImageView
import com.talvelio.common.R

@Suppress("MemberVisibilityCanBePrivate")
class ImageProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    //region variables
    private var progressPaint: Paint? = null

    private val arcBounds = RectF()

    var progressColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private val defaultProgressColor = Color.rgb(120, 120, 120)
    var max: Int = 0
        set(value) {
            // Only positive values are accepted. A progress already set is not rechecked against
            // the new max.
            if (field != value && value > 0) {
                field = value
                invalidate()
            }
        }
    private val defaultMax = 100
    var progress: Int = 0
        set(value) {
            if (field != value) {
                field = value
                // Values above max wrap around. With max 100, progress 130 becomes 30, while
                // exactly 100 stays 100 and draws a full circle.
                if (field > max) field %= max
                invalidate()
            }
        }
    /**
     * For example, progress 25 of max 100 gives 90 degrees.
     */
    private val progressAngle: Float
        get() = progress.toFloat() / max * 360f
    //endregion

    //region instance variables
    companion object {
        private var INSTANCE_STATE = "saved_instance"
        private var INSTANCE_PROGRESS_COLOR = "progress_color"
        private var INSTANCE_MAX = "max"
        private var INSTANCE_PROGRESS = "progress"
    }
    //endregion

    init {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, defStyleAttr, 0)
        initByAttributes(ta)
        ta.recycle()

        initPainters()
    }



    private fun initPainters() {
        progressPaint = Paint()
        progressPaint?.color = progressColor
        progressPaint?.style = Paint.Style.FILL
        progressPaint?.isAntiAlias = true
    }

    private fun initByAttributes(ta: TypedArray) {
        // Clears the will-not-draw flag so onDraw runs and the wedge is painted.
        setWillNotDraw(false)
        progressColor = ta.getColor(R.styleable.ImageProgressBar_progressColor, defaultProgressColor)
        max = ta.getInt(R.styleable.ImageProgressBar_max_value, defaultMax)
        progress = ta.getInt(R.styleable.ImageProgressBar_progress, 0 )
    }

    override fun invalidate() {
        initPainters()
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val progressAreaWidth = width
        val progressAreaHeight = height

        // The oval runs from minus one view size to twice it, so it is three times the view and
        // centered on it. Its edge lies past every corner, and the wedge fills the view.
        arcBounds.set(-progressAreaWidth.toFloat(), -progressAreaHeight.toFloat(), (progressAreaWidth * 2).toFloat(), (progressAreaHeight * 2).toFloat())
        if (progress != 0)
            canvas.drawArc(arcBounds, -90f, progressAngle, true, progressPaint!!)

        // The image is drawn after the wedge, so it sits on top.
        super.onDraw(canvas)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putInt(INSTANCE_PROGRESS_COLOR, progressColor)
        bundle.putInt(INSTANCE_MAX, max)
        bundle.putInt(INSTANCE_PROGRESS, progress)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            val bundle: Bundle = state
            progressColor = bundle.getInt(INSTANCE_PROGRESS_COLOR)
            initPainters()
            // Max is restored before progress, so progress wraps against the saved max and not the
            // current one.
            max = bundle.getInt(INSTANCE_MAX)
            progress = bundle.getInt(INSTANCE_PROGRESS)
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE))
        }
        else
            super.onRestoreInstanceState(state)
    }
}
