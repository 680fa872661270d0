/*
 * Draws a horizontal bar split into three coloured segments with rounded ends and an outline, plus
 * a numeric label for each segment along the top edge. Every observable property calls invalidate
 * when set, and this class overrides invalidate to rebuild all paints before redrawing, so colour,
 * size, font and stroke changes reach the paints. onSizeChanged lays out the bar and outline
 * rectangles and allocates the offscreen bitmap that onDraw paints segments into, so it has to run
 * before the first draw. SetProgress either replaces the three values at once or tweens them,
 * queuing the newest request while a tween runs.
 */
package com.talvelio.common.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.talvelio.common.R
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.TypeConverter
import com.talvelio.common.util.ZApplication

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * Sizes in the attribute set are read as pixels through TypedArray.getDimension, and the
 * constructor reads them before building any paint.
 */
class WordProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    //region declarations

    private val progressRect = RectF()
    private val strokeRect = RectF()

    private var animSet = AnimatorSet()
    /**
     * Holds exactly three non-negative counts, one per segment. The animator writes into this same
     * array frame by frame, so a caller keeping the reference sees intermediate values.
     */
    var progress = intArrayOf(10, 0, 0)
        private set
    /**
     * Colours are read by index 0..2 for both the segment fill and its label, so the array needs
     * at least three entries.
     */
    var progressColors: IntArray by Delegates.observable(intArrayOf(0, 0, 0)) { _, _, _ ->
        invalidate()
    }

    var progressStrokeColor: Int by Delegates.observable(0) { _, _, _ ->
        invalidate()
    }
    var progressThickness: Float by Delegates.observable(0f) { _, _, _ ->
        invalidate()
    }
    var progressStrokeThickness: Float by Delegates.observable(0f) { _, _, _ ->
        invalidate()
    }
    var progressStrokeOffset: Float by Delegates.observable(0f) { _, _, _ ->
        invalidate()
    }
    var font: Typeface by Delegates.observable(Typeface.DEFAULT) { _, _, _ ->
        invalidate()
    }
    var textSize: Float by Delegates.observable(0f) { _, _, _ ->
        invalidate()
    }
    var text: String? by Delegates.observable<String?>(null) { _, _, _ ->
        invalidate()
    }
    var textGap: Float by Delegates.observable(0f) { _, _, _ ->
        invalidate()
    }
    /**
     * Milliseconds for a SetProgress tween; zero makes SetProgress apply values immediately.
     * Unlike the observable properties, setting it does not redraw.
     */
    var progressAnimationDuration: Long = 0
    /**
     * Extra share, in percent points, that onDraw adds to each non-zero segment so small counts
     * stay visible; zero turns the adjustment off.
     */
    var progressMinimumVisibility: Int = 0
    var running: Boolean = false
    private val progressBmpRect = RectF()
    /**
     * Recreated in onSizeChanged to match the view width; onDraw reuses it every frame.
     */
    private lateinit var progressBmpCanvas: Canvas
    private lateinit var progressBmp : Bitmap
    private lateinit var textPaint: Array<TextPaint>
    private lateinit var progressPaint: Array<Paint>
    private lateinit var progressCropPaint: Paint
    private lateinit var progressStrokePaint: Paint
    private val defaultProgressColors: Array<Int>
    private val defaultProgressStrokeColor: Int
    private val defaultThickness: Float
    private val defaultStrokeThickness: Float
    private val defaultStrokeOffset: Float
    private val defaultTextGap: Float = 0f
    private val defaultTextSize: Float
    private val defaultProgressAnimationDuration = 0
    private val defaultProgressMinimumVisibility = 0
    /**
     * Index 0 is the minimum width and index 1 the minimum height, matching the minIndex that
     * onMeasure passes to measureSelf.
     */
    private val minSize: IntArray
    private var progressSum: Int = 0
    private var nonZeroCount: Int = 0
    private var barCornerRadius: Float = 0f
    private var strokeInset: Float = 0f
    private var strokeCornerRadius: Float = 0f
    private var segmentFraction: Float = 0f
    private var percentSign: String = ""
    /**
     * Cumulative segment edges: entry 0 stays 0 and entries 1..3 hold the right edge of segments
     * 0..2, first as fractions of the bar, then scaled to bitmap pixels in onDraw.
     */
    private var segmentBounds = FloatArray(4) { 0f }
    /**
     * Only the latest request made during a running tween is kept; earlier queued values are
     * overwritten.
     */
    private var bufferedAnimatingProgress: IntArray? = null

    //endregion

    companion object {
        private const val INSTANCE_STATE = "saved_instance"
        private const val INSTANCE_PROGRESS = "progress"
        private const val INSTANCE_PROGRESS_COLORS = "progress_colors"
        private const val INSTANCE_PROGRESS_STROKE_COLOR = "progress_stroke_color"
        private const val INSTANCE_PROGRESS_THICKNESS = "progress_thickness"
        private const val INSTANCE_PROGRESS_STROKE_THICKNESS = "progress_stroke_thickness"
        private const val INSTANCE_PROGRESS_STROKE_OFFSET = "progress_stroke_offset"
        private const val INSTANCE_TEXT_SIZE = "text_size"
        private const val INSTANCE_TEXT = "text"
        private const val INSTANCE_TEXT_GAP = "text_gap"
        private const val INSTANCE_PROGRESS_ANIMATION_DURATION = "progress_animation_duration"
        private const val INSTANCE_PROGRESS_MINIMUM_VISIBILITY = "progress_minimum_visibility"
    }

    init {
        defaultProgressColors = arrayOf(
            Color.GREEN,
            Color.YELLOW,
            Color.BLUE
        )
        defaultProgressStrokeColor = Color.rgb(50, 50, 50)
        defaultThickness = TypeConverter.dp2px(context, 20).toFloat()
        defaultStrokeThickness = TypeConverter.dp2px(context, 4).toFloat()
        defaultStrokeOffset = TypeConverter.dp2px(context, 4).toFloat()
        defaultTextSize = TypeConverter.sp2px(context, 18).toFloat()
        minSize = intArrayOf(
            TypeConverter.dp2px(context, 20),
            TypeConverter.dp2px(context, 5)
        )
        // Attributes are applied through the property setters, so each one already triggers
        // invalidate and initPainters before the explicit initPainters call below.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.WordProgress, defStyleAttr, 0)
        initByAttributes(a)
        a.recycle()

        initPainters()

        // Draw this view on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Rebuilds every paint from the current property values. It runs on every invalidate, so paint
     * objects never outlive a property change.
     */
    private fun initPainters() {
        //region TextPaint
        textPaint = Array(3) {
            val tp = TextPaint()
            tp.color = progressColors[it]
            tp.textSize = textSize
            // Label 0 hugs the left edge, label 1 is centred, label 2 hugs the right edge; onDraw
            // picks x positions that assume these alignments.
            tp.textAlign = if (it == 0) Paint.Align.LEFT
            else if (it == 1) Paint.Align.CENTER
            else Paint.Align.RIGHT
            tp.isAntiAlias = true
            tp.typeface = font
            tp
        }
        //endregion

        //region ProgressPaint
        progressPaint = Array(3) {
            val pp = Paint()
            pp.style = Paint.Style.FILL
            pp.isAntiAlias = true
            pp.color = progressColors[it]
            // SRC_ATOP paints only where the bitmap already has alpha, so segment rectangles are
            // clipped to the grey rounded shape drawn first and the corners stay transparent.
            pp.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            pp
        }
        //endregion

        //region Cropping Paint
        progressCropPaint = Paint()
        // Only its alpha matters: it defines the rounded mask, and the segment colours cover it
        // completely.
        progressCropPaint.color = Color.GRAY
        //endregion

        //region ProgressBarStroke
        progressStrokePaint = Paint()
        progressStrokePaint.color = progressStrokeColor
        progressStrokePaint.style = Paint.Style.STROKE
        progressStrokePaint.isAntiAlias = true
        progressStrokePaint.strokeWidth = progressStrokeThickness
        //endregion
    }

    private fun initByAttributes(attributes: TypedArray) {
        progressColors = intArrayOf(
            attributes.getColor(R.styleable.WordProgress_progress_color1, defaultProgressColors[0]),
            attributes.getColor(R.styleable.WordProgress_progress_color2, defaultProgressColors[1]),
            attributes.getColor(R.styleable.WordProgress_progress_color3, defaultProgressColors[2])
        )
        progressStrokeColor = attributes.getColor(R.styleable.WordProgress_progress_stroke_color, defaultProgressStrokeColor)
        textSize = attributes.getDimension(R.styleable.WordProgress_text_size, defaultTextSize)
        // Missing progress attributes default to zero, replacing the field initialiser's values.
        progress = intArrayOf(
            attributes.getInt(R.styleable.WordProgress_progress1, 0),
            attributes.getInt(R.styleable.WordProgress_progress2, 0),
            attributes.getInt(R.styleable.WordProgress_progress3, 0)
        )
        progressThickness =
            attributes.getDimension(R.styleable.WordProgress_progress_thickness, defaultThickness)
        progressStrokeThickness = attributes.getDimension(
            R.styleable.WordProgress_progress_stroke_thickness,
            defaultStrokeThickness
        )
        progressStrokeOffset = attributes.getDimension(
            R.styleable.WordProgress_progress_stroke_offset,
            defaultStrokeOffset
        )
        textGap = attributes.getDimension(R.styleable.WordProgress_text_gap, defaultTextGap)
        progressAnimationDuration = attributes.getInt(
            R.styleable.WordProgress_progress_animation_duration,
            defaultProgressAnimationDuration
        ).toLong()
        progressMinimumVisibility = attributes.getInt(
            R.styleable.WordProgress_progress_minimum_visibility,
            defaultProgressMinimumVisibility
        )
    }

    /**
     * Every setter that calls this rebuilds all paints, so a burst of property changes rebuilds
     * them once per change.
     */
    override fun invalidate() {
        initPainters()
        super.invalidate()
    }

    /**
     * Throws AssertionError unless exactly three non-negative values are given. The input is
     * copied, so later changes to the caller's array have no effect.
     */
    fun SetProgress(progress: IntArray){
        if(progress.size != 3) throw AssertionError("Wrong progress size")
        if(progress.any { it < 0 }) throw AssertionError("Wrong progress value")
        val targetProgress = progress.copyOf()
        val startProgress = this.progress.copyOf()
        // Tweens only when a duration is set and the target differs from what is shown now;
        // otherwise the else branch swaps values in at once.
        if (progressAnimationDuration != 0L && !targetProgress.contentEquals(this.progress)) {
            // A request arriving mid-tween is parked instead of restarting, and the end listener
            // replays it.
            if (animSet.isRunning) {
                bufferedAnimatingProgress = progress.copyOf()
                return;
            }

            // match growth
            val targetSum = targetProgress.sum()
            val startSum = startProgress.sum()

            // Rescales the start values so both sums match, which keeps the total bar width fixed
            // while proportions move. Example: start [10,0,0], target [5,5,10] gives sum 20, so
            // the start becomes [20,0,0]. An all-zero start puts the whole target sum into segment
            // 2.
            if (targetSum != startSum) {
                if (startSum == 0)
                    startProgress[2] = targetSum
                else
                    startProgress.indices.forEach { startProgress[it] = (targetSum.toFloat() * startProgress[it] / startSum).toInt() }
            }
            // A 0-to-1 fraction drives all three values, so every segment reaches its target in
            // the same frame.
            val anim = ValueAnimator.ofFloat(0.0f, 1.0f)
            anim.duration = progressAnimationDuration
            anim.interpolator = LinearInterpolator()
            anim.addUpdateListener { valueAnimator ->
                var coeff = 0f
                repeat(3)
                {
                    coeff = valueAnimator.animatedValue as Float
                    // Linear blend rounded up, e.g. start 20, target 5 at fraction 0.5 gives
                    // ceil(12.5) = 13. At fraction 1 this equals the target exactly.
                    this.progress[it] = ceil(
                        targetProgress[it] * coeff + startProgress[it] * (1 - coeff)
                    ).toInt()
                }

                invalidate()
            }

            // Created on the calling thread's looper, so the queued replay runs on that thread.
            val handler = Handler()
            // Each tween gets a new AnimatorSet, so earlier animators and listeners do not replay
            // with it.
            animSet = AnimatorSet()
            animSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (bufferedAnimatingProgress != null) {
                        val buff = bufferedAnimatingProgress!!.copyOf()
                        bufferedAnimatingProgress = null
                        // The replay waits 100 ms and goes back through SetProgress, so it is
                        // validated and tweened like a fresh call. It runs only if the tween ends
                        // rather than being cancelled.
                        handler.postDelayed({ SetProgress(buff) }, 100)
                    }
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            animSet.play(anim)
            animSet.start()
        } else {
            // The defensive copy becomes the shown state, so the caller's array is not aliased.
            this.progress = targetProgress
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureSelf(widthMeasureSpec, 0), measureSelf(heightMeasureSpec, 1))
    }

    /**
     * EXACTLY returns the given size. AT_MOST takes the smaller of the minimum and the limit, and
     * UNSPECIFIED takes the minimum.
     */
    private fun measureSelf(measureSpec: Int, minIndex: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        var result = MeasureSpec.getSize(measureSpec)

        if (specMode != MeasureSpec.EXACTLY) {
            var minResult = minSize[minIndex]

            // Height also has to fit the bar, both stroke-plus-offset bands, the text gap and one
            // line of label text measured from ascent to descent.
            if (minIndex == 1) {
                minResult = max(
                    minResult /* minimum height */,
                    (progressThickness + 2 * progressStrokeThickness + 2 * progressStrokeOffset + textGap +
                            abs(textPaint[0].ascent()) + textPaint[0].descent()
                            ).toInt()
                )
            }

            result = if (specMode == MeasureSpec.AT_MOST)
                min(minResult, result)
            else
                minResult
        }
        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bar is inset by stroke thickness plus offset on the left, right and bottom, and is
        // progressThickness tall, so it sits at the bottom of the view.
        val left = progressStrokeThickness + progressStrokeOffset
        val top = height - progressThickness - (progressStrokeThickness + progressStrokeOffset)
        val right = w - (progressStrokeThickness + progressStrokeOffset)
        val bottom = height - (progressStrokeThickness + progressStrokeOffset)

        progressRect.set(left, top, right, bottom)
        // The stroke path is inset by half its width, so the full stroke stays inside the view and
        // wraps the bar with progressStrokeOffset of clearance.
        strokeRect.set(progressStrokeThickness / 2,
            height - progressThickness - 2 * (progressStrokeThickness + progressStrokeOffset) + progressStrokeThickness / 2,
            w - progressStrokeThickness / 2,
            height - progressStrokeThickness / 2)
        // The bitmap matches the bar's width and thickness. Because it is rebuilt only here, later
        // thickness or stroke changes alter the bitmap only on the next size change.
        progressBmpRect.set(0f, 0f, w - (progressStrokeThickness + progressStrokeOffset)*2, progressThickness)

        // Bitmap.createBitmap needs both dimensions to be positive, so the view must be wider than
        // twice the stroke thickness plus offset, and the bar at least one pixel thick.
        progressBmp = Bitmap.createBitmap(progressBmpRect.width().toInt(), progressBmpRect.height().toInt(), Bitmap.Config.ARGB_8888)
        progressBmpCanvas = Canvas(progressBmp)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //region progress values
        barCornerRadius = progressThickness / 2
        strokeInset = progressStrokeThickness + progressStrokeOffset
        strokeCornerRadius = barCornerRadius + strokeInset
        progressSum = progress.sum()

        nonZeroCount = 0
        for (x in progress.indices) {
            if (progress[x] > 0) nonZeroCount++
        }

        // With a zero total the else branch gives segment 2 the whole bar, so an empty bar shows
        // segment 2's colour.
        if (progressSum > 0) {
            repeat(3) {
                segmentFraction = progress[it] * 1.0f / progressSum
                // Each non-zero segment gets its percentage plus the minimum, renormalised so the
                // shares still add to 1. Example: [1,99,0] with minimum 10 and two non-zero
                // segments gives (1+10)/120 = 0.092 and (99+10)/120 = 0.908.
                if (progressMinimumVisibility != 0 && progress[it] > 0)
                    segmentFraction =
                        (segmentFraction * 100 + progressMinimumVisibility) / (100 + progressMinimumVisibility * nonZeroCount)
                // Clamping at 1 keeps float rounding from pushing the last edge past the bar.
                segmentBounds[it + 1] = min(1.0f, segmentBounds[it] + segmentFraction)
            }
        } else {
            segmentBounds.fill(0f)
            segmentBounds[3] = 1.0f
        }

        // Entry 0 is left at 0, so later frames can scale fresh fractions without resetting it.
        repeat(3){
            segmentBounds[it + 1] *= progressBmpRect.width()
        }
        progressBmpCanvas.drawColor(Color.TRANSPARENT)
        // The grey rounded rectangle gives the bitmap its alpha mask before the segments are
        // painted onto it.
        progressBmpCanvas.drawRoundRect(progressBmpRect, barCornerRadius, barCornerRadius, progressCropPaint)
        repeat(3){
            // A zero-width segment draws nothing because its left and right edges coincide.
            progressBmpCanvas.drawRect(segmentBounds[it], 0f,  segmentBounds[it + 1], progressBmpRect.height(), progressPaint[it])
            when(it){
                0->{
                    percentSign = StringFormatPersian.format("%", ZApplication.isFarsi)
                    // Label 0 shows the count and its integer share of the total, e.g. 3 of 8
                    // gives 37. max(1, ...) avoids dividing by zero when all counts are zero. The
                    // label starts at strokeInset, and its baseline at |ascent| puts the top of
                    // the text at the view's top edge.
                    canvas.drawText(String.format("%d(%d%s)", progress[it], progress[it] * 100 / max(1, progress.sum()), percentSign), (1 - it) * strokeInset,
                        abs(textPaint[it].ascent()), textPaint[it])
                }
                1->{
                    // Centred at five-eighths of the view width rather than over segment 1 itself.
                    canvas.drawText(String.format("%d", progress[it]), width * 5f / 8f,
                        abs(textPaint[it].ascent()), textPaint[it])
                }
                2->{
                    // (1 - 2) * strokeInset is negative, so this right-aligned label ends
                    // strokeInset short of the right edge, mirroring label 0.
                    canvas.drawText(String.format("%d", progress[it]), width + (1 - it) * strokeInset,
                        abs(textPaint[it].ascent()), textPaint[it])
                }
            }

        }

        // The finished bitmap is placed at the bar rectangle's top-left corner, before the outline
        // is drawn so the outline sits over it.
        canvas.drawBitmap(progressBmp,  progressRect.left, progressRect.top, null)
        // The corner radius grows by the inset, so the outline stays concentric with the bar's
        // rounded ends.
        canvas.drawRoundRect(strokeRect, strokeCornerRadius, strokeCornerRadius, progressStrokePaint)
        //endregion
    }

    /**
     * The superclass state is nested under its own key, and onRestoreInstanceState unwraps it. The
     * font is not saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()

        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putIntArray(INSTANCE_PROGRESS, progress)
        bundle.putIntArray(INSTANCE_PROGRESS_COLORS, progressColors)
        bundle.putInt(INSTANCE_PROGRESS_STROKE_COLOR, progressStrokeColor)
        bundle.putFloat(INSTANCE_PROGRESS_THICKNESS, progressThickness)
        bundle.putFloat(INSTANCE_PROGRESS_STROKE_THICKNESS, progressStrokeThickness)
        bundle.putFloat(INSTANCE_PROGRESS_STROKE_OFFSET, progressStrokeOffset)
        bundle.putFloat(INSTANCE_TEXT_SIZE, textSize)
        bundle.putString(INSTANCE_TEXT, text)
        bundle.putFloat(INSTANCE_TEXT_GAP, textGap)
        bundle.putLong(INSTANCE_PROGRESS_ANIMATION_DURATION, progressAnimationDuration)
        bundle.putInt(INSTANCE_PROGRESS_MINIMUM_VISIBILITY, progressMinimumVisibility)
        return bundle
    }

    /**
     * Progress is assigned directly, without a tween. Each observable setter redraws as it is
     * restored.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            // Both arrays are required; a Bundle without them throws here.
            progress = state.getIntArray(INSTANCE_PROGRESS)!!
            progressColors = state.getIntArray(INSTANCE_PROGRESS_COLORS)!!
            progressStrokeColor = state.getInt(INSTANCE_PROGRESS_STROKE_COLOR)
            progressThickness = state.getFloat(INSTANCE_PROGRESS_THICKNESS)
            progressStrokeThickness = state.getFloat(INSTANCE_PROGRESS_STROKE_THICKNESS)
            progressStrokeOffset = state.getFloat(INSTANCE_PROGRESS_STROKE_OFFSET)
            textSize = state.getFloat(INSTANCE_TEXT_SIZE)
            text = state.getString(INSTANCE_TEXT)
            textGap = state.getFloat(INSTANCE_TEXT_GAP)
            progressAnimationDuration = state.getLong(INSTANCE_PROGRESS_ANIMATION_DURATION)
            progressMinimumVisibility = state.getInt(INSTANCE_PROGRESS_MINIMUM_VISIBILITY)

            initPainters()
            // The superclass only ever receives the nested state saved by onSaveInstanceState,
            // never this Bundle.
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE))
        }
        else
            super.onRestoreInstanceState(state)
    }
}
