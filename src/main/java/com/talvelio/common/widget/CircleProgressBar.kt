/*
 * Draws a circular progress indicator as an Android View: a full ring that starts at a chosen
 * angle, or in pie mode a 270-degree arc open at the bottom, with a centred label and an optional
 * bottom line of text. Styled attributes are read once in the constructor, and most properties are
 * observable delegates whose changes call invalidate. This class overrides invalidate to rebuild
 * every paint from the current fields before redrawing. onSizeChanged works out the square arc
 * bounds, radius and drawable bounds that onDraw reads, and SetProgress either jumps to a value or
 * runs an AnimatorSet that steps progress frame by frame.
 */
package com.talvelio.common.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator

import com.talvelio.common.R
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.TypeConverter

import kotlin.properties.Delegates.observable

open class CircleProgressBar : View {

    /**
     * Keys for the Bundle built in onSaveInstanceState; INSTANCE_STATE holds the View superclass's
     * own saved state, nested inside that Bundle.
     */
    companion object {

        private const val INSTANCE_STATE = "saved_instance"

        private const val INSTANCE_TEXT_COLOR = "text_color"
        private const val INSTANCE_TEXT_SIZE = "text_size"
        private const val INSTANCE_TEXT = "text"

        private const val INSTANCE_BOTTOM_TEXT_SIZE = "bottom_text_size"
        private const val INSTANCE_BOTTOM_TEXT = "bottom_text"
        private const val INSTANCE_BOTTOM_TEXT_COLOR = "bottom_text_color"
        private const val INSTANCE_TEXT_GAP = "text_gap"

        private const val INSTANCE_PROGRESS_COLOR = "progress_color"
        private const val INSTANCE_PROGRESS_BACKGROUND_COLOR = "progress_background_color"
        private const val INSTANCE_PROGRESS_BACKGROUND_STROKE_COLOR = "progress_background_stroke_color"
        private const val INSTANCE_MAX = "max"
        private const val INSTANCE_PROGRESS = "progress"
        private const val INSTANCE_SUFFIX = "suffix"
        private const val INSTANCE_PREFIX = "prefix"
        private const val INSTANCE_PROGRESS_THICKNESS = "progress_thickness"
        private const val INSTANCE_PROGRESS_BACKGROUND_THICKNESS = "progress_background_thickness"
        private const val INSTANCE_PROGRESS_BACKGROUND_STROKE_THICKNESS = "progress_background_stroke_thickness"
        private const val INSTANCE_BACKGROUND_COLOR = "background_color"
        private const val INSTANCE_STARTING_DEGREE = "starting_degree"
        private const val INSTANCE_DRAW_SLASHES = "draw_slashes"
    }

    /**
     * Passed to StringFormatPersian.format only in ring mode; the pie-mode label is drawn without
     * it.
     */
    var isFarsi: Boolean = false

    /**
     * Tick marks are drawn only in ring mode and only when progressBackgroundStrokeThickness is
     * above zero.
     */
    var drawSlashes: Boolean by observable(false) { _, _, _ -> invalidate() }

    /**
     * A plain field with no invalidate on change; initPainters and onDraw read it, so a new value
     * shows only after the next invalidate.
     */
    var pieMode: Boolean = false

    var progressColor: Int by observable(0) { _, _, _ -> invalidate() }
    /**
     * Set only from whether the progress_full_color attribute is present; when true, initPainters
     * blends progressColor toward progressFullColor as progress rises.
     */
    private var progressFullColorAvailable = false
    var progressFullColor: Int by observable(0) { _, _, _ -> invalidate() }
    var progressBackgroundColor: Int by observable(0) { _, _, _ -> invalidate() }
    var progressBackgroundStrokeColor: Int by observable(0) { _, _, _ -> invalidate() }
    /**
     * Used only in ring mode; on the Android canvas 0 is three o'clock and angles grow clockwise,
     * so the default 270 starts at twelve o'clock.
     */
    var startingDegree: Int by observable(0) { _, _, _ -> invalidate() }

    /**
     * Zero, the default, makes SetProgress jump straight to the new value; other values scale the
     * fill animation's duration.
     */
    var progressAnimationSpeed: Int = 0

    var progressThickness: Float by observable(0.0f) { _, _, _ -> invalidate() }
    var progressBackgroundThickness: Float by observable(0.0f) { _, _, _ -> invalidate() }
    /**
     * Width of the outline drawn around the progress background ring; zero switches the outline
     * and the slashes off.
     */
    var progressBackgroundStrokeThickness: Float by observable(0.0f) { _, _, _ -> invalidate() }

    /**
     * Renames the JVM setter so this property does not clash with View.setBackgroundColor(int).
     */
    @set:JvmName("backgroundColor_")
    var backgroundColor: Int by observable(0) { _, _, _ -> invalidate() }

    var font: Typeface by observable(Typeface.DEFAULT) { _, _, _ -> invalidate() }

    var textSize: Float by observable(0.0f) { _, _, _ -> invalidate() }
    var bottomTextSize: Float by observable(0.0f) { _, _, _ -> invalidate() }

    var textColor: Int by observable(0) { _, _, _ -> invalidate() }
    var bottomTextColor: Int by observable(0) { _, _, _ -> invalidate() }

    /**
     * Applies only to the main label; the bottom text always uses the plain font.
     */
    var textBold: Boolean by observable(false) { _, _, _ -> invalidate() }

    /**
     * When null, onDraw builds the label from prefixText, the integer percentage and suffixText.
     */
    var text: String? by observable(null) { _, _, _ -> invalidate() }
    var prefixText: String by observable("") { _, _, _ -> invalidate() }
    var suffixText: String by observable("%") { _, _, _ -> invalidate() }
    var bottomText: String? by observable(null) { _, _, _ -> invalidate() }

    /**
     * Extra space between the main label and the bottom text, used only in ring mode when both are
     * shown.
     */
    var textGap: Float by observable(0.0f) { _, _, _ -> invalidate() }

    /**
     * The drawable showed at the background
     */
    @set:JvmName("backgroundDrawable_")
    var backgroundDrawable: Drawable? = null
        set(value) {
            // Same JVM renaming as backgroundColor, here to avoid clashing with
            // View.setBackgroundDrawable.
            field = value
            field?.apply {
                // Before the first layout backgroundDrawRect is still empty; onSizeChanged assigns
                // the real bounds again.
                bounds = backgroundDrawRect
                if (this is TransitionDrawable) {
                    val view = this@CircleProgressBar
                    // A TransitionDrawable advances its fade through its callback, so routing
                    // invalidateDrawable to this view is what makes each step of the transition
                    // get redrawn.
                    setCallback(object : Drawable.Callback {
                        override fun invalidateDrawable(who: Drawable) {
                            view.invalidate()
                        }

                        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
                            // Posts the frame at the uptime the drawable asks for, with the
                            // drawable as the token.
                            val handler = Handler()
                            handler.postAtTime(what, who, time)
                        }

                        override fun unscheduleDrawable(who: Drawable, what: Runnable) {

                        }
                    })
                }
            }
            invalidate()
        }

    /**
     * The background drawable which appears after full progress.
     */
    var backgroundDrawableFullProgress: Drawable? = null
        set(value) {
            field = value
            // Like backgroundDrawable, these bounds are replaced in onSizeChanged once the view
            // has a size.
            field?.bounds = backgroundDrawRect
            invalidate()
        }

    /**
     * The width and height of CircleProgressBar.
     */
    private val circleDrawRect = RectF()

    /**
     * The width and height of CircleProgressBarBackground.
     */
    private val backgroundDrawRect = Rect()

    /**
     * Distance from the centre to the middle of the progress stroke, set in onSizeChanged.
     */
    private var circleRadius: Float = 0f

    /**
     * Default for both the progress and progress background thickness attributes.
     */
    private val defaultThickness: Float = TypeConverter.dp2px(context,10).toFloat()
    private val defaultProgressColor = Color.rgb(66, 145, 241)
    private val defaultProgressBackgroundColor = Color.rgb(204, 204, 204)
    private val defaultProgressBackgroundStrokeColor = Color.rgb(50, 50, 50)
    private val defaultTextColor = Color.rgb(66, 145, 241)
    private val defaultBottomTextColor = Color.rgb(66, 145, 241)
    private val defaultBackgroundColor: Int = 0
    private val defaultMax = 100
    private var defaultProgressAnimationSpeed: Int = 0
    private val defaultStartingDegree = 270
    private val defaultTextSize: Float = TypeConverter.sp2px(context,18).toFloat()
    private val defaultBottomTextSize: Float = TypeConverter.sp2px(context,18).toFloat()
    private val defaultStrokeThickness: Float = 0.0f
    private val defaultTextGap: Float = 0.0f

    /**
     * Size used when a measure spec is not EXACTLY; see measure.
     */
    private val minSize: Int = TypeConverter.dp2px(context,100)

    /**
     * Assigned only in initPainters, which runs on every invalidate, so these objects are replaced
     * each time a property changes.
     */
    private lateinit var textPaint: Paint
    private lateinit var bottomTextPaint: Paint
    private lateinit var progressPaint: Paint
    private lateinit var progressBackgroundPaint: Paint
    private lateinit var progressBackgroundStrokePaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var backgroundDrawablePaint: Paint

    /**
     * The current progress.
     */
    var progress: Int = 0
        /**
         * Changed only by SetProgress, its animators, the progress attribute and state restore;
         * nothing here clamps values below zero.
         */
        private set

    /**
     * The maximum progress amount.
     */
    var max: Int = 0
        set(max) {
            // Zero or negative values are ignored and the old max stays; progressAngle, the
            // percentage label and SetProgress all divide by it.
            if (max > 0) {
                field = max
                invalidate()
            }
        }

    /**
     * Sweep of the progress arc in degrees; e.g. progress 25 of max 100 gives 90 in ring mode and
     * 67.5 in pie mode, whose track spans 270.
     */
    private val progressAngle: Float
        get() {
            return if(pieMode) {
                progress / max.toFloat() * 270f
            } else {
                progress / max.toFloat() * 360f
            }
        }

    /**
     * The alpha of the text (for the purpose of animating it)
     */
    private var textAlpha: Int = 255
    /**
     * The most recently started progress animation, ended by the next SetProgress call.
     */
    private var progressAnimator: AnimatorSet? = null
    /**
     * Scratch values for the outline and slashes, recomputed on every onDraw that draws them.
     */
    private var slashAngle: Double = 0.0
    private var outlineOffset: Float = 0.0f
    private var slashHalfLength: Float = 0.0f
    private var innerRadius: Float = 0.0f
    private var outerRadius: Float = 0.0f
    private var slashStartX: Float = 0.0f
    private var slashStartY: Float = 0.0f
    private var slashEndX: Float = 0.0f
    private var slashEndY: Float = 0.0f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Reads the CircleProgress styleable, letting the theme and defStyleAttr supply values
        // missing from the XML.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyleAttr, 0)

        // Each observable setter fired here calls invalidate, so the paints are first built
        // part-way through this read.
        initByAttributes(array)

        array.recycle()
        // Rebuilds the paints once more so that settings assigned without an observable, such as
        // pieMode, are applied.
        initPainters()
    }

    private fun initPainters() {
        textPaint = TextPaint()
        textPaint.color = textColor
        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true
        if (textBold) textPaint.typeface = Typeface.create(font, Typeface.BOLD)
        else textPaint.typeface = font

        bottomTextPaint = TextPaint()
        bottomTextPaint.color = bottomTextColor
        bottomTextPaint.textSize = bottomTextSize
        bottomTextPaint.textAlign = Paint.Align.CENTER
        bottomTextPaint.isAntiAlias = true
        bottomTextPaint.typeface = font

        progressPaint = Paint()
        progressPaint.style = Paint.Style.STROKE
        progressPaint.isAntiAlias = true
        progressPaint.strokeWidth = progressThickness
        // The fraction is progress over max, so progress 50 of 100 passes 0.5 to
        // CustomDrawable.InterpolateColor together with the two colours.
        if(progressFullColorAvailable) {
            progressPaint.color = CustomDrawable.InterpolateColor(progressColor, progressFullColor, progress.toFloat() / max)
        } else {
            progressPaint.color = progressColor
        }

        progressBackgroundPaint = Paint()
        progressBackgroundPaint.color = progressBackgroundColor
        progressBackgroundPaint.style = Paint.Style.STROKE
        progressBackgroundPaint.isAntiAlias = true
        progressBackgroundPaint.strokeWidth = progressBackgroundThickness

        progressBackgroundStrokePaint = Paint()
        progressBackgroundStrokePaint.color = progressBackgroundStrokeColor
        progressBackgroundStrokePaint.style = Paint.Style.STROKE
        progressBackgroundStrokePaint.isAntiAlias = true
        progressBackgroundStrokePaint.strokeWidth = progressBackgroundStrokeThickness

        // Round caps give the open ends of the 270-degree pie track rounded tips.
        if(pieMode) {
            progressPaint.strokeCap = Paint.Cap.ROUND
            progressBackgroundPaint.strokeCap = Paint.Cap.ROUND
            progressBackgroundStrokePaint.strokeCap = Paint.Cap.ROUND
            // In pie mode the outline is one wide stroke behind the track, so its width is the
            // track plus the outline on both sides; e.g. track 10 and outline 2 give 14.
            progressBackgroundStrokePaint.strokeWidth = progressBackgroundStrokeThickness  * 2 + progressBackgroundThickness
        }

        backgroundPaint = Paint()
        backgroundPaint.color = backgroundColor
        backgroundPaint.isAntiAlias = true

        backgroundDrawablePaint = Paint()
        if (backgroundColor != Color.TRANSPARENT)
            backgroundDrawablePaint.colorFilter = PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)

    }

    private fun initByAttributes(attributes: TypedArray) {
        pieMode = attributes.getBoolean(R.styleable.CircleProgress_pie_mode, false)
        // Checked before the colour is read because progressFullColor falls back to progressColor
        // when the attribute is missing.
        progressFullColorAvailable = attributes.hasValue(R.styleable.CircleProgress_progress_full_color)
        progressColor = attributes.getColor(R.styleable.CircleProgress_progress_color, defaultProgressColor)
        progressFullColor = attributes.getColor(R.styleable.CircleProgress_progress_full_color, progressColor)
        progressBackgroundColor = attributes.getColor(R.styleable.CircleProgress_progress_background_color, defaultProgressBackgroundColor)
        progressBackgroundStrokeColor = attributes.getColor(R.styleable.CircleProgress_progress_background_stroke_color, defaultProgressBackgroundStrokeColor)
        textColor = attributes.getColor(R.styleable.CircleProgress_text_color, defaultTextColor)

        textSize = attributes.getDimension(R.styleable.CircleProgress_text_size, defaultTextSize)

        // Read before progress; a max of zero or less from the attribute is ignored by the setter.
        max = attributes.getInt(R.styleable.CircleProgress_max_value, defaultMax)
        progress = attributes.getInt(R.styleable.CircleProgress_progress, 0)

        progressThickness = attributes.getDimension(R.styleable.CircleProgress_progress_thickness, defaultThickness)
        progressBackgroundThickness = attributes.getDimension(R.styleable.CircleProgress_progress_background_thickness, defaultThickness)
        progressBackgroundStrokeThickness = attributes.getDimension(R.styleable.CircleProgress_progress_background_stroke_thickness, defaultStrokeThickness)

        // A missing string attribute keeps the default, so the suffix stays "%" unless the XML
        // sets it.
        attributes.getString(R.styleable.CircleProgress_prefix_text)?.let { prefixText = it }
        attributes.getString(R.styleable.CircleProgress_suffix_text)?.let { suffixText = it }
        attributes.getString(R.styleable.CircleProgress_text)?.let { text = it }

        backgroundColor = attributes.getColor(R.styleable.CircleProgress_background_color, defaultBackgroundColor)

        // Goes through the custom setter, which sets bounds and hooks up TransitionDrawable
        // callbacks.
        backgroundDrawable = attributes.getDrawable(R.styleable.CircleProgress_background_drawable)
        backgroundDrawableFullProgress = attributes.getDrawable(R.styleable.CircleProgress_background_drawable_full_progress)

        bottomTextSize = attributes.getDimension(R.styleable.CircleProgress_bottom_text_size, defaultBottomTextSize)
        bottomTextColor = attributes.getColor(R.styleable.CircleProgress_bottom_text_color, defaultBottomTextColor)
        bottomText = attributes.getString(R.styleable.CircleProgress_bottom_text)

        textGap = attributes.getDimension(R.styleable.CircleProgress_text_gap, defaultTextGap)

        startingDegree = attributes.getInt(R.styleable.CircleProgress_progress_starting_degree, defaultStartingDegree)
        progressAnimationSpeed = attributes.getInt(R.styleable.CircleProgress_progress_animation_speed, defaultProgressAnimationSpeed)

    }

    /**
     * Every observable property calls this, so paints are rebuilt from current values before each
     * redraw that a change asks for.
     */
    override fun invalidate() {
        initPainters()
        super.invalidate()
    }

    fun SetProgress(progress: Int)
    {
        // An earlier progress animation still running is first played to its end, so only the
        // newest one writes progress.
        progressAnimator?.end()
        // Values above max are capped at max; smaller values, including negatives, pass through.
        val progressCurrent = if(progress > this.max) this.max else progress

        // Animates only when a speed is set and the value really changes; otherwise it assigns the
        // value and redraws at once.
        if (progressAnimationSpeed != 0 && this.progress != progressCurrent) {
            // The shrink-and-grow finish is played only when the bar reaches max and a
            // full-progress drawable exists to swap in.
            val isFinishedAnimationNeeded = progressCurrent == this.max && backgroundDrawableFullProgress != null
            val set = AnimatorSet()

            // Stopping one short of max keeps onDraw from showing the full-progress drawable until
            // the shrink has finished.
            val animatorFillCircle = ValueAnimator.ofInt(this.progress, if (isFinishedAnimationNeeded) progressCurrent - 1 else progressCurrent)
            // Integer arithmetic in milliseconds: going from 0 to 50 with max 100 and speed 500
            // gives 50*100000/500/100 = 100 ms.
            val fillCircleDuration = (Math.abs(this.progress - progressCurrent) * 100000 / progressAnimationSpeed / this.max).toLong()

            animatorFillCircle.duration = fillCircleDuration
            animatorFillCircle.interpolator = AccelerateDecelerateInterpolator()

            //Updating progress
            animatorFillCircle.addUpdateListener {
                // Each frame writes the animated value into progress; invalidate then recolours
                // the paints and redraws.
                this@CircleProgressBar.progress = (it.animatedValue as Int)
                invalidate()
            }

            if (isFinishedAnimationNeeded) {
                // The two scale animators shrink the view to a tenth of its size and grow it back,
                // 100 ms each.
                val animatorScaleDown = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", 0.1f), PropertyValuesHolder.ofFloat("scaleY", 0.1f))
                animatorScaleDown.duration = 100

                val animatorScaleUp = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", 1f), PropertyValuesHolder.ofFloat("scaleY", 1f))
                animatorScaleUp.duration = 100

                //When the scale down ends, jump to full progress so the full progress background is shown
                animatorScaleDown.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Setting progress to max here makes the next onDraw show only
                        // backgroundDrawableFullProgress while the view is shrunk.
                        this@CircleProgressBar.progress = this@CircleProgressBar.max
                        invalidate()
                    }
                })
                // Order within the set: fill, then shrink, then grow.
                set.play(animatorScaleDown).after(animatorFillCircle)
                set.play(animatorScaleUp).after(animatorScaleDown)
            }
            // Adds the fill on its own when no finish is needed; when it is, the fill is already
            // in the set and this refers to the same node.
            set.play(animatorFillCircle)
            progressAnimator = set
            set.start()
        } else {
            this.progress = progressCurrent
            invalidate()
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec))
    }

    private fun measure(measureSpec: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        // EXACTLY takes the given size; AT_MOST takes minSize capped by the limit; UNSPECIFIED
        // takes minSize, so wrap_content inside 80dp gives 80dp.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = minSize
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }

        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The inset keeps the widest stroke inside the view: half the progress stroke, or half the
        // background ring plus its whole outline.
        val inset = Math.max(progressThickness / 2.0f, progressBackgroundThickness / 2.0f + progressBackgroundStrokeThickness)
        // The circle uses the largest centred square; dx and dy are the margins left on the longer
        // side.
        val d = Math.min(w, h).toFloat()
        val dx = (w - d) / 2f
        val dy = (h - d) / 2f

        // Arc bounds run through the middle of the strokes; e.g. w=300, h=200, inset 10 gives
        // (60,10,240,190) and radius 90.
        circleDrawRect.set(dx + inset, dy + inset, dx + d - inset, dy + d - inset)
        // Background drawables sit inside the ring, one more inset in, so the same example gives
        // (70,20,230,180).
        backgroundDrawRect.set((dx + 2 * inset).toInt(), (dy + 2 * inset).toInt(), (dx + d - 2 * inset).toInt(), (dy + d - 2 * inset).toInt())

        // Only recomputed here, so thickness changes made after layout move the rings only at the
        // next size change.
        circleRadius = d / 2f - inset

        backgroundDrawableFullProgress?.bounds = backgroundDrawRect
        backgroundDrawable?.bounds = backgroundDrawRect
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Once full, only the full-progress drawable is drawn; no ring, arc or text follows.
        if (progress >= max && backgroundDrawableFullProgress != null) {
            backgroundDrawableFullProgress!!.draw(canvas)
            return
        }

        if (backgroundDrawable != null) backgroundDrawable!!.draw(canvas)
        else canvas.drawCircle(width / 2f, height / 2f, circleRadius, backgroundPaint)

        // The percentage uses integer division, so progress 37 of max 120 gives 3700/120 = 30,
        // shown as 30%.
        val text = if (this.text != null)
            this.text
        else
            prefixText + progress * 100 / max + suffixText

        // Sets the alpha that emphasize animates on the freshly built paints.
        bottomTextPaint.alpha = textAlpha
        textPaint.alpha = textAlpha

        // Full line height from the font metrics; ascent is negative, hence abs.
        val textHeight = textPaint.descent() + Math.abs(textPaint.ascent())
        val bottomHeight = bottomTextPaint.descent() + Math.abs(bottomTextPaint.ascent())

        val textY: Float

        // Pie arcs run clockwise from 135 degrees (lower left) through the top to 405, which is 45
        // (lower right), leaving the bottom quarter open.
        if(pieMode) {
            if (progressBackgroundStrokeThickness > 0) {
                canvas.drawArc(circleDrawRect, 135f, 270f, false, progressBackgroundStrokePaint)
            }
            canvas.drawArc(circleDrawRect, 135f, 270f, false, progressBackgroundPaint)
            canvas.drawArc(circleDrawRect, 135f, progressAngle, false, progressPaint)

            if (!bottomText.isNullOrBlank()) {
                // Baseline placed so the descenders end at the bottom edge of the view.
                val bottomTextY = height.toFloat() - bottomTextPaint.descent()
                canvas.drawText(bottomText!!, width / 2f, bottomTextY, bottomTextPaint)
            }

            if (!text.isNullOrBlank()) {
                // Centres the label's full line height vertically in the view.
                textY = (height + textHeight) / 2 - textPaint.descent()
                canvas.drawText(text, width / 2f, textY, textPaint)
            }
        } else {
            // Drawn as a full circle stroke so the whole track shows behind the progress arc.
            canvas.drawCircle(width / 2f, height / 2f, circleRadius, progressBackgroundPaint)

            canvas.drawArc(circleDrawRect, startingDegree.toFloat(), progressAngle, false, progressPaint)
            if (progressBackgroundStrokeThickness > 0) {
                // Puts each outline circle just past an edge of the background ring; e.g. ring 10
                // and outline 2 give offset 6, outline strokes spanning 5 to 7 from the centre
                // line.
                outlineOffset = (progressBackgroundThickness + progressBackgroundStrokeThickness) / 2
                slashHalfLength = outlineOffset * 0.5f
                innerRadius = circleRadius - outlineOffset
                outerRadius = circleRadius + outlineOffset

                // Inner and outer outline circles, both drawn with the outline paint.
                canvas.drawCircle(width / 2f, height / 2f, innerRadius, progressBackgroundStrokePaint)
                canvas.drawCircle(width / 2f, height / 2f, outerRadius, progressBackgroundStrokePaint)

                if (drawSlashes) {
                    // Each slash is outlineOffset long and centred on the ring's middle line.
                    innerRadius = circleRadius - slashHalfLength
                    outerRadius = circleRadius + slashHalfLength

                    // 24 slashes, one every 15 degrees (pi/12 radians).
                    for (i in 0..23) {
                        slashAngle = i * Math.PI / 12f

                        // Sine gives x and cosine gives y, and canvas y grows downward, so i=0
                        // points straight down and i=6 points right.
                        slashStartX = width / 2f + (innerRadius * Math.sin(slashAngle)).toFloat()
                        slashStartY = height / 2f + (innerRadius * Math.cos(slashAngle)).toFloat()

                        slashEndX = width / 2f + (outerRadius * Math.sin(slashAngle)).toFloat()
                        slashEndY = height / 2f + (outerRadius * Math.cos(slashAngle)).toFloat()

                        canvas.drawLine(slashStartX, slashStartY, slashEndX, slashEndY, progressBackgroundStrokePaint)
                    }
                }
            }

            var bottomTextY: Float
            var shift: Float = 0f

            // With both texts shown, shift pushes the main label up and the bottom text down by
            // half their combined height plus the gap.
            if (!text.isNullOrBlank() && !bottomText.isNullOrBlank()) {
                shift = (textHeight + bottomHeight) / 2 + textGap
            }

            if (!bottomText.isNullOrBlank()) {
                // Top of the bottom text is at (height + shift - bottomHeight)/2; e.g. height 200,
                // heights 40 and 20, gap 0 give shift 30 and a bottom text spanning 105 to 125.
                bottomTextY = (height + shift + bottomHeight) / 2f - bottomTextPaint.descent()
                canvas.drawText(bottomText!!, width / 2f, bottomTextY, bottomTextPaint)
            }
            if (!text.isNullOrBlank()) {
                // Top of the main label is at (height - shift - textHeight)/2, which in the same
                // example spans 65 to 105, meeting the bottom text with no gap.
                textY = (height - shift - textHeight) / 2f + Math.abs(textPaint.ascent())
                canvas.drawText(StringFormatPersian.format(text, isFarsi), width / 2f, textY, textPaint)
            }
        }
    }

    fun emphasize() {
        // Runs 0 to 4 over one second, easing out, so the text blinks four times.
        val animator = ValueAnimator.ofFloat(0f, 4f)
        animator.duration = 1000
        animator.interpolator = DecelerateInterpolator(0.65f)
        animator.addUpdateListener {
            // Alpha follows |2v mod 2 - 1|: v=0 gives 255, v=0.5 gives 0, v=1 gives 255 again, and
            // at v=4 it ends fully opaque.
            textAlpha = Math.round(Math.abs((it.animatedValue as Float) * 2f % 2f - 1) * 255)
            invalidate()
        }
        animator.start()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The View superclass's own state is nested so it can be handed back to super on restore.
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState())
        bundle.putString(INSTANCE_SUFFIX, this.suffixText)
        bundle.putString(INSTANCE_PREFIX, this.prefixText)
        bundle.putString(INSTANCE_TEXT, this.text)
        bundle.putInt(INSTANCE_TEXT_COLOR, textColor)
        bundle.putFloat(INSTANCE_TEXT_SIZE, textSize)
        bundle.putFloat(INSTANCE_BOTTOM_TEXT_SIZE, bottomTextSize)
        bundle.putInt(INSTANCE_BOTTOM_TEXT_COLOR, bottomTextColor)
        bundle.putString(INSTANCE_BOTTOM_TEXT, this.bottomText)
        bundle.putFloat(INSTANCE_TEXT_GAP, textGap)
        bundle.putInt(INSTANCE_PROGRESS_BACKGROUND_STROKE_COLOR, progressBackgroundStrokeColor)
        bundle.putInt(INSTANCE_PROGRESS_COLOR, progressColor)
        bundle.putInt(INSTANCE_PROGRESS_BACKGROUND_COLOR, progressBackgroundColor)
        bundle.putInt(INSTANCE_MAX, max)
        bundle.putInt(INSTANCE_STARTING_DEGREE, startingDegree)
        bundle.putInt(INSTANCE_PROGRESS, progress)
        bundle.putFloat(INSTANCE_PROGRESS_THICKNESS, progressThickness)
        bundle.putFloat(INSTANCE_PROGRESS_BACKGROUND_THICKNESS, progressBackgroundThickness)
        bundle.putFloat(INSTANCE_PROGRESS_BACKGROUND_STROKE_THICKNESS, progressBackgroundStrokeThickness)
        bundle.putInt(INSTANCE_BACKGROUND_COLOR, backgroundColor)
        // pieMode, progressFullColor, font, textBold, isFarsi, the drawables and the animation
        // speed are not written, so after restore they keep the values the view was built with.
        bundle.putBoolean(INSTANCE_DRAW_SLASHES, drawSlashes)

        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is Bundle) {
            val bundle = state
            // Each assignment below fires an observable setter and so triggers invalidate.
            prefixText = bundle.getString(INSTANCE_PREFIX)
            suffixText = bundle.getString(INSTANCE_SUFFIX)
            text = bundle.getString(INSTANCE_TEXT)
            textColor = bundle.getInt(INSTANCE_TEXT_COLOR)
            textSize = bundle.getFloat(INSTANCE_TEXT_SIZE)
            bottomTextSize = bundle.getFloat(INSTANCE_BOTTOM_TEXT_SIZE)
            bottomText = bundle.getString(INSTANCE_BOTTOM_TEXT)
            bottomTextColor = bundle.getInt(INSTANCE_BOTTOM_TEXT_COLOR)
            textGap = bundle.getFloat(INSTANCE_TEXT_GAP)
            progressColor = bundle.getInt(INSTANCE_PROGRESS_COLOR)
            progressBackgroundColor = bundle.getInt(INSTANCE_PROGRESS_BACKGROUND_COLOR)
            progressBackgroundStrokeColor = bundle.getInt(INSTANCE_PROGRESS_BACKGROUND_STROKE_COLOR)
            progressThickness = bundle.getFloat(INSTANCE_PROGRESS_THICKNESS)
            progressBackgroundThickness = bundle.getFloat(INSTANCE_PROGRESS_BACKGROUND_THICKNESS)
            progressBackgroundStrokeThickness = bundle.getFloat(INSTANCE_PROGRESS_BACKGROUND_STROKE_THICKNESS)
            backgroundColor = bundle.getInt(INSTANCE_BACKGROUND_COLOR)
            drawSlashes = bundle.getBoolean(INSTANCE_DRAW_SLASHES)

            // Rebuilds the paints once the colours and thicknesses are back.
            initPainters()
            // Restored after the paints; a stored max of zero or less is ignored by the setter.
            max = bundle.getInt(INSTANCE_MAX)
            startingDegree = bundle.getInt(INSTANCE_STARTING_DEGREE)
            // Assigned straight to the field, so restore never runs a progress animation.
            progress = bundle.getInt(INSTANCE_PROGRESS)
            // Gives the superclass the state it saved, not the wrapping Bundle.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE))
            return
        }
        // State that is not a Bundle was not written by this class and goes to the superclass
        // unchanged.
        super.onRestoreInstanceState(state)
    }
}
