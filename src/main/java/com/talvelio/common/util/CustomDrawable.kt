/*
 * Builds Android drawables, paths and bitmaps for UI code through stateless functions of one
 * object, so callers can use any of them in any order. The shape helpers turn colours and corner
 * radii into GradientDrawable or ShapeDrawable layers. The progress builders tag their layers with
 * the framework background and progress ids, so SetProgress can later find the progress layer and
 * set its clip level. The bitmap helpers decode images at a power-of-two reduction chosen by
 * calculateInSampleSize, crop images to circles, or draw a number onto a copy. SetButtonDrawable
 * applies a state-dependent background and padding directly to a Button.
 */
package com.talvelio.common.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.Gravity
import android.widget.Button

import androidx.core.graphics.drawable.DrawableCompat

import kotlin.math.ceil

object CustomDrawable {

    /**
     * Blends in HSV space: hue, saturation and value each move linearly from color1 toward color2,
     * so fraction 0 gives color1 and 1 gives color2; hues 0 and 120 at fraction 0.5 give hue 60.
     * Hue is not wrapped around the colour circle, and HSVToColor without an alpha argument
     * returns an opaque colour, so the inputs' alpha is not carried over.
     */
    fun InterpolateColor(color1: Int, color2: Int, fraction: Float): Int {
        val HSV1 = floatArrayOf(0f, 0f, 0f)
        val HSV2 = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(color1, HSV1)
        Color.colorToHSV(color2, HSV2)
        for (i in 0..2) {
            // HSV2 is overwritten in place and serves as the output array.
            HSV2[i] = HSV1[i] + fraction * (HSV2[i] - HSV1[i])
        }
        return Color.HSVToColor(HSV2)
    }

    fun FullRoundRectangle(
        width: Int,
        height: Int,
        color: Int,
        lineWidth: Int = 0
    ): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // The radius is half the height, so the short ends become full semicircles; height 40
        // gives radius 20 on every corner.
        val rad = height / 2f
        shape.setSize(width, height)
        shape.cornerRadii = floatArrayOf(rad, rad, rad, rad, rad, rad, rad, rad)
        shape.setColor(color)
        // The inset of lineWidth applies to all four sides and shrinks the shape inside the bounds
        // the drawable is given.
        return InsetDrawable(shape, lineWidth)
    }

    /**
     * Fills a rectangle with one colour. When rads is given it overrides rad and must hold at
     * least four values, for top-left, top-right, bottom-right and bottom-left in that order; each
     * value is used as both the x and y radius of its corner.
     */
    fun RoundRectangle(
        color: Int,
        rad: Float = 0f,
        rads: IntArray? = null
    ): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        if (rads != null)
            shape.cornerRadii = floatArrayOf(
                rads[0].toFloat(),
                rads[0].toFloat(),
                rads[1].toFloat(),
                rads[1].toFloat(),
                rads[2].toFloat(),
                rads[2].toFloat(),
                rads[3].toFloat(),
                rads[3].toFloat()
            )
        else
            shape.cornerRadii = floatArrayOf(rad, rad, rad, rad, rad, rad, rad, rad)
        shape.setColor(color)
        return shape
    }

    /**
     * Uses the same corner rules as RoundRectangle, but sets only a stroke of the given width and
     * colour, with no fill colour, and insets the result by lineWidth on every side.
     */
    fun RoundStroke(
        color: Int,
        width: Int,
        rad: Float = 0f,
        rads: IntArray? = null,
        lineWidth: Int = 0
    ): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        if (rads != null)
            shape.cornerRadii = floatArrayOf(
                rads[0].toFloat(),
                rads[0].toFloat(),
                rads[1].toFloat(),
                rads[1].toFloat(),
                rads[2].toFloat(),
                rads[2].toFloat(),
                rads[3].toFloat(),
                rads[3].toFloat()
            )
        else
            shape.cornerRadii = floatArrayOf(rad, rad, rad, rad, rad, rad, rad, rad)
        shape.setStroke(width, color)
        return InsetDrawable(shape, lineWidth)
    }

    /**
     * Builds a horizontal progress bar: a rounded background layer under a rounded progress layer
     * that is clipped from the left.
     */
    fun ProgressDrawable(
        backgroundColor: Int,
        progressColor: Int,
        rad: Int
    ): Drawable {

        // Define Background Layer.
        val shape1 = GradientDrawable()
        shape1.shape = GradientDrawable.RECTANGLE
        shape1.cornerRadii = floatArrayOf(
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat()
        )
        shape1.setColor(backgroundColor)

        //Define Progress Layer.
        val shape2 = GradientDrawable()
        shape2.shape = GradientDrawable.RECTANGLE
        shape2.cornerRadii = floatArrayOf(
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat(),
            rad.toFloat(), rad.toFloat()
        )
        shape2.setColor(progressColor)
        // ClipDrawable shows a share of shape2 set by its level, from 0 (nothing) to 10000 (all),
        // growing from the left edge.
        val clip = ClipDrawable(shape2, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        val d = arrayOf(shape1, clip)
        val progressBackground = LayerDrawable(d)
        // These ids let ProgressBar and SetProgress find the layers by id rather than by index.
        progressBackground.setId(0, android.R.id.background)
        progressBackground.setId(1, android.R.id.progress)
        return progressBackground
    }

    /**
     * Circular variant: a background circle, a progress circle revealed vertically, and the
     * foreground on top with a 25-pixel inset on each side.
     */
    fun CircleProgressDrawable(
        foreground: Drawable,
        backgroundColor: Int,
        progressColor: Int
    ): Drawable {

        // Define Background Layer.
        val oval = OvalShape()
        val shape1 = ShapeDrawable(oval)
        shape1.paint.setColor(backgroundColor)
        shape1.intrinsicWidth = 10
        shape1.intrinsicHeight = 10
        //Define Progress Layer.
        val shape2 = ShapeDrawable(oval)
        shape2.paint.setColor(progressColor)
        shape2.intrinsicWidth = 10
        shape2.intrinsicHeight = 10

        // Gravity TOP with VERTICAL orientation reveals the progress circle from the top edge
        // downward as the level rises.
        val clip = ClipDrawable(shape2, Gravity.TOP, ClipDrawable.VERTICAL)
        val inset = InsetDrawable(foreground, 25)
        val d = arrayOf(shape1, clip, inset)
        val progressBackground = LayerDrawable(d)

        progressBackground.setId(0, android.R.id.background)
        progressBackground.setId(1, android.R.id.progress)
        return progressBackground
    }

    /**
     * Returns a state list over a circle drawn behind the foreground. When pressed it shows the
     * selectedColor circle; when disabled it shows a tinted copy of the foreground on the
     * background circle; otherwise it shows the plain foreground on the background circle.
     */
    fun  CircleDrawable(
        foreground: Drawable,
        backgroundColor: Int,
        selectedColor: Int
    ): Drawable {

        // Define Background Layer.
        val oval = OvalShape()
        val shape1 = ShapeDrawable(oval)
        shape1.paint.setColor(backgroundColor)
        shape1.intrinsicWidth = 10
        shape1.intrinsicHeight = 10
        // Define Pressed Layer.
        val shape2 = ShapeDrawable(oval)
        shape2.paint.setColor(selectedColor)
        shape2.intrinsicWidth = 10
        shape2.intrinsicHeight = 10


        // A new drawable from the constant state, once mutated, has its own state, so tinting it
        // leaves foreground unchanged in the other two layers.
        var wrappedDrawable = DrawableCompat.wrap(foreground.getConstantState().newDrawable().mutate())
        DrawableCompat.setTint(wrappedDrawable, selectedColor)

        val stateDrawable = StateListDrawable()
        stateDrawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            LayerDrawable(arrayOf(shape2,foreground)))
        stateDrawable.addState(
            intArrayOf(-android.R.attr.state_enabled),
            LayerDrawable( arrayOf(shape1,wrappedDrawable)))
        // An empty state set matches every state, so this entry must stay last. StateListDrawable
        // picks the first matching entry, so a pressed but disabled view shows the pressed layer.
        stateDrawable.addState(intArrayOf(),
            LayerDrawable( arrayOf(shape1,foreground)))

        return stateDrawable
    }

    /**
     * Expects a LayerDrawable that holds a layer with id android.R.id.progress, as built by
     * ProgressDrawable or CircleProgressDrawable. Any other drawable fails the cast, and a missing
     * layer makes findDrawableByLayerId return null.
     */
    fun SetProgress(d: Drawable, progress: Int) {
        val layers = d as LayerDrawable

        val progressLayer = layers.findDrawableByLayerId(android.R.id.progress)
        // Maps progress 0 to 100 onto the ClipDrawable level range 0 to 10000; progress 50 gives
        // level 5000, which shows half the progress layer.
        progressLayer.level = progress * 100
    }

    /**
     * Draws num in white onto a copy of bmp and wraps the copy in a BitmapDrawable, leaving bmp
     * untouched.
     */
    fun GetNumberedDrawable(bmp: Bitmap, num: Int): Drawable {
        // The copy is mutable, which Canvas requires, and uses ARGB_8888 whatever the source
        // config.
        val bitMap = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val p = Paint()

        p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.CENTER
        p.color = Color.WHITE
        // The text size and the anchor below scale with the bitmap using integer division: for a
        // 100 wide, 60 high bitmap the text size is 20, and the text is centred at x 45 with its
        // baseline at y 25.
        p.textSize = (bitMap.height / 3).toFloat()
        p.isAntiAlias = true
        p.isDither = true
        val c = Canvas(bitMap)
        // The string comes from StringFormatPersian.format with the ZApplication.isFarsi() flag,
        // and Align.CENTER centres it horizontally on x.
        c.drawText(StringFormatPersian.format(num, ZApplication.isFarsi()), (bitMap.width * 9 / 20).toFloat(), (bitMap.height * 5 / 12).toFloat(), p)
        return BitmapDrawable(ZApplication.appContext.resources, bitMap)
    }

    /**
     * Builds a downward arrow in its own units, spanning x from -5 to 15 and y from 0 to 29. It
     * then fits the arrow into rec, keeping its aspect ratio, and centres it there.
     */
    fun GetArrowPath(rec: RectF): Path {
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(10f, 0f)
        path.lineTo(10f, 15f)
        path.lineTo(15f, 15f)
        path.lineTo(5f, 29f)
        path.lineTo(-5f, 15f)
        path.lineTo(0f, 15f)
        path.close()

        val mx = Matrix()
        val bounds = RectF()
        path.computeBounds(bounds, true)
        // The scale is the smaller of the two ratios so the arrow fits in both directions; its
        // bounds are 20 by 29, so a 40 by 40 rec gives min(2, about 1.38), about 1.38.
        val sc = Math.min(rec.width() / bounds.width(), rec.height() / bounds.height())
        mx.postTranslate(rec.centerX() - bounds.centerX(), rec.centerY() - bounds.centerY())
        // Scaling comes after the translation and is about rec's centre, where the arrow's centre
        // already sits, so the arrow stays centred as it grows or shrinks.
        mx.postScale(sc, sc, rec.centerX(), rec.centerY())
        path.transform(mx)
        return path
    }

    /**
     * Returns a power-of-two sample size based on the outWidth and outHeight from a bounds-only
     * decode. It keeps doubling while both half dimensions, divided by the current size, still
     * meet the request. For example, 4000 by 3000 with a request of 1000 by 750 goes to 2, then 4,
     * then stops because 2000/4 is below 1000; it returns 4, which decodes to 1000 by 750. An
     * image already within the request gets 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Calculate the largest inSampleSize value that not lower than height and width requirment
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes the file twice: first with inJustDecodeBounds so only the dimensions are read into
     * options, then for real at the chosen sample size. The result is null when BitmapFactory
     * cannot decode the file.
     */
    fun ReSampledLargeBitmapFromFile(file:String, reqWidth: Int, reqHeight: Int) :Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The return value is ignored; in bounds-only mode this call allocates no pixels and only
        // fills options.outWidth and outHeight.
        BitmapFactory.decodeFile(file,options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(file,options)
        return bitmap
    }

    /**
     * Uses the same two-pass decode as ReSampledLargeBitmapFromFile, reading from a resource id
     * instead of a file path.
     */
    fun ReSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeResource(res, resId, options)
        return bitmap
    }

    /**
     * Returns null for null input. Otherwise it crops to the centred square and returns a new
     * ARGB_8888 bitmap whose pixels outside the inscribed circle are transparent.
     */
    fun CircleBitmap(original: Bitmap?): Bitmap? {
        var original = original ?: return null

        val shortEdge = Math.min(original.width, original.height)
        if (original.width != original.height) {
            // Crop the centered square out of a non-square bitmap
            val lessEdge = Math.min(original.width, original.height)
            val widthOffset = original.width - lessEdge
            val heightOffset = original.height - lessEdge
            // For a 300 by 200 bitmap, lessEdge is 200 and the offsets are 100 and 0, so the crop
            // is the 200 by 200 block starting at x 50.
            original = Bitmap.createBitmap(original, widthOffset / 2, heightOffset / 2, original.width - widthOffset, original.height - heightOffset)
        }
        val output = Bitmap.createBitmap(shortEdge, shortEdge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val r = Rect(0, 0, shortEdge, shortEdge)

        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.parseColor("#BAB399")
        val rad = (shortEdge / 2).toFloat()
        canvas.drawCircle(rad, rad, rad, paint)
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, so the circle's colour
        // never shows and only its coverage matters; the circle must therefore be drawn first.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // r is both source and destination, so the square is copied one to one with no scaling.
        canvas.drawBitmap(original, r, r, paint)

        return output
    }

    /**
     * Gives the button a rounded three-state background scaled by ZApplication.psm. When enabled
     * and not pressed it shows a top-to-bottom gradient from firstColor to secondColor. When
     * disabled it shows flat grey. When pressed it shows firstColor with a secondColor border.
     */
    fun SetButtonDrawable(context: Context, but: Button, firstColor: Int, secondColor: Int) {
        val normalShape = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(firstColor, secondColor))
        // The stroke width rounds psm up, so it is at least one pixel whenever psm is positive;
        // the corner radius is 6 times psm, truncated to a whole number.
        normalShape.setStroke(ceil(ZApplication.psm.toDouble()).toInt(), Color.rgb(100, 100, 100))
        normalShape.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()
        val normalLayer = LayerDrawable(arrayOf<Drawable>(normalShape))
        val disabledShape = GradientDrawable()
        disabledShape.setColor(Color.rgb(200, 200, 200))
        disabledShape.setStroke(ceil(ZApplication.psm.toDouble()).toInt(), Color.rgb(100, 100, 100))
        disabledShape.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()
        val disabledLayer = LayerDrawable(arrayOf<Drawable>(disabledShape))
        val pressedShape = GradientDrawable()
        pressedShape.setColor(firstColor)
        pressedShape.setStroke(ceil(ZApplication.psm.toDouble()).toInt(), secondColor)
        pressedShape.cornerRadius = (6 * ZApplication.psm).toInt().toFloat()
        val pressedLayer = LayerDrawable(arrayOf<Drawable>(pressedShape))
        val stateBackground = StateListDrawable()
        stateBackground.addState(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed), normalLayer)
        stateBackground.addState(intArrayOf(-android.R.attr.state_enabled), disabledLayer)
        // Only a view that is enabled and pressed reaches this entry, because the first two
        // entries catch every other state.
        stateBackground.addState(intArrayOf(android.R.attr.state_pressed), pressedLayer)

        val padding = (10 * ZApplication.psm).toInt()

        but.background = stateBackground
        but.setPadding(padding, padding, padding, padding)
        // A minHeight of 0 lets the button size itself from its content plus this padding rather
        // than a default minimum height.
        but.minHeight = 0
    }
}
