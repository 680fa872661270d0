/*
 * Draws a rounded, filled rectangle holding a bitmap icon followed by an optional line of text,
 * all sized to fit the view's height. XML attributes seed the colours, text, icon, corner radius
 * and padding, and each change to an observable property rebuilds both paints. onMeasure fixes the
 * height first, then scales the text and icon to it and derives the width from them. It stores the
 * sizes and text bounds that onDraw later reads to place the background, icon and text.
 */
package com.talvelio.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import com.talvelio.common.R
import com.talvelio.common.util.StringFormatPersian
import kotlin.math.abs
import kotlin.math.min
import kotlin.properties.Delegates

class StatIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Fallback values used when the matching XML attributes are absent.
     */
    private val defaultBackgroundColor = Color.rgb(255, 255, 50)
    private val defaultTextColor = Color.rgb(255, 255, 255)
    private val defaultRadius = 2
    /**
     * Pixel height used when the parent does not dictate one; padding on both sides is added on
     * top.
     */
    private val desiredHeight = 50

    private var isFarsi = false

    private lateinit var textPaint: Paint

    private lateinit var backgroundPaint: Paint

    private var backgroundBounds: RectF = RectF()

    private var iconWidth = 0

    private var radius: Float = 0f

    private var padding: Float = 0f

    private var viewHeight = 0

    private var viewWidth = 0

    private var textBounds: Rect = Rect()

    /**
     * Each setter rebuilds the paints but does not itself request a new layout or redraw.
     */
    var icon by Delegates.observable<Drawable?>(null) { _, _, _ -> initPainters() }

    var textColor by Delegates.observable(0) { _, _, _ -> initPainters() }

    // The setter is renamed so it does not clash with View.setBackgroundColor(int)
    @set:JvmName("backgroundColor_")
    var backgroundColor by Delegates.observable(0) { _, _, _ -> initPainters() }

    var text by Delegates.observable("") { _, _, _ -> initPainters() }

    var backgroundAlpha by Delegates.observable(255) { _, _, _ -> initPainters() }

    init {
        val styledAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.StatIcon, defStyleAttr, 0)
        initByAttributes(styledAttributes)
        styledAttributes.recycle()
        initPainters()
    }

    /**
     * Building a new TextPaint resets its text size to the paint default, so initTextSize scales
     * from that base after each rebuild.
     */
    private fun initPainters() {
        textPaint = TextPaint().apply {
            color = textColor
            isAntiAlias = true
        }

        backgroundPaint = Paint().apply {
            color = backgroundColor
            alpha = backgroundAlpha
            isAntiAlias = true
        }
    }

    /**
     * Scales the text so its glyph height is 70% of the height inside the padding, then returns
     * the new width. Example: base size 12, glyph height 10, viewHeight 50 and padding 5 give 12 *
     * 40 / 10 * 0.7 = 33.6.
     */
    private fun initTextSize(): Int {
        if (text.isNotBlank()) {
            val baseTextSize = textPaint.textSize
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            textPaint.textSize = baseTextSize * (viewHeight - 2 * padding) / textBounds.height() * .7f
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            return textBounds.width()
        }
        return 0
    }

    private fun initByAttributes(attrs: TypedArray) {

        backgroundColor = attrs.getColor(
            R.styleable.StatIcon_android_src,
            defaultBackgroundColor
        )
        textColor = attrs.getColor(
            R.styleable.StatIcon_android_textColor,
            defaultTextColor
        )
        // An absent text attribute leaves the text empty.
        text = attrs.getText(R.styleable.StatIcon_android_text)?.toString() ?: ""
        icon = attrs.getDrawable(R.styleable.StatIcon_android_icon)
        radius = attrs.getDimension(R.styleable.StatIcon_android_radius, defaultRadius.toFloat())
        padding = attrs.getDimension(R.styleable.StatIcon_android_padding, 0f)
    }

    /**
     * Every invalidate also rebuilds the paints from the current property values.
     */
    override fun invalidate() {
        initPainters()
        super.invalidate()
    }

    @SuppressLint("SwitchIntDef")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val p = padding.toInt()

        // Example: AT_MOST 80 with padding 5 gives min(80, 50 + 10) = 60.
        viewHeight = when (heightSpecMode) {
            MeasureSpec.EXACTLY -> heightSpecSize
            MeasureSpec.AT_MOST -> min(heightSpecSize, desiredHeight + (p * 2))
            else -> desiredHeight + (p * 2)
        }

        val textWidth = initTextSize()

        // The bitmap's own proportions drive the icon scaling below.
        val bitmapDrawable = icon as BitmapDrawable
        var iconHeight = bitmapDrawable.bitmap.height
        iconWidth = bitmapDrawable.bitmap.width
        // Keeps the aspect ratio: a 100x200 bitmap with viewHeight 60 and padding 5 becomes 100 *
        // 50 / 200 = 25 wide.
        iconWidth = iconWidth * (viewHeight - (p * 2)) / iconHeight
        iconHeight = viewHeight - (p * 2)
        icon!!.setBounds(p, p, iconWidth + p, iconHeight + p)

        // Horizontal paddings: left and right, plus one between the icon and the text when text is
        // present.
        var paddingCount = 2
        if (!TextUtils.isEmpty(text)) {
            paddingCount = 3
        }

        // Example: text width 40, icon width 25 and padding 5 with text give 40 + 25 + 3 * 5 = 80.
        viewWidth = when (widthSpecMode) {
            MeasureSpec.EXACTLY -> widthSpecSize
            MeasureSpec.AT_MOST -> min(widthSpecSize, textWidth + iconWidth + (paddingCount * p))
            else -> textWidth + iconWidth + (paddingCount * p)
        }

        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The background fills the whole measured area.
        backgroundBounds.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())

        canvas.drawRoundRect(backgroundBounds, radius, radius, backgroundPaint)

        icon!!.draw(canvas)

        if (!TextUtils.isEmpty(text)) {
            // Text starts one padding after the icon; subtracting textBounds.left lines up the
            // glyph's visible left edge.
            val textX = iconWidth + (2 * padding) - textBounds.left
            // Centres the glyph vertically using integer division: viewHeight 60, top -20 and
            // bottom 4 give (60 + 20 - 4) / 2 = 38.
            val textY = ((viewHeight + abs(textBounds.top) - textBounds.bottom) / 2).toFloat()
            canvas.drawText(StringFormatPersian.format(text, isFarsi), textX, textY, textPaint)
        }
    }
}
