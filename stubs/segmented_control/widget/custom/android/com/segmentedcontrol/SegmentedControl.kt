// Stand-in for SegmentedControl (not served): a grid of text segments, columnCount to a row, drawn in
// a rounded frame; a touch selects the segment under the finger and tells the select listeners.
package segmented_control.widget.custom.android.com.segmentedcontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SegmentedControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    class Segment(val text: String, val row: Int, val column: Int, val position: Int)

    private val segments = ArrayList<Segment>()
    private val listeners = ArrayList<(Segment, Int, Boolean) -> Unit>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var columnCount = 1
    var radius = 0
    var strokeWidth = 2
    var textSize = 30
    var selectedSegment = -1
    private val selectedColor = Color.rgb(27, 158, 234)

    fun addSegments(texts: Array<String>) = texts.forEach {
        segments.add(Segment(it, segments.size / columnCount, segments.size % columnCount, segments.size))
    }

    fun setTypeFace(typeface: Typeface?) { paint.typeface = typeface }

    fun notifyConfigIsChanged() { requestLayout(); invalidate() }

    fun addOnSegmentSelectListener(listener: (Segment, Int, Boolean) -> Unit) { listeners.add(listener) }

    private fun Rows() = maxOf(1, (segments.size + columnCount - 1) / columnCount)

    private fun CellHeight() = textSize * 2.2f + strokeWidth

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) columnCount * textSize * 5 else MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, resolveSize((Rows() * CellHeight()).toInt() + paddingTop + paddingBottom, heightMeasureSpec))
    }

    private fun Cell(s: Segment): RectF {
        val cw = (width - paddingLeft - paddingRight).toFloat() / columnCount
        val ch = (height - paddingTop - paddingBottom).toFloat() / Rows()
        return RectF(paddingLeft + s.column * cw, paddingTop + s.row * ch, paddingLeft + (s.column + 1) * cw, paddingTop + (s.row + 1) * ch)
    }

    override fun onDraw(canvas: Canvas) {
        paint.textSize = textSize.toFloat()
        paint.textAlign = Paint.Align.CENTER
        paint.strokeWidth = strokeWidth.toFloat()
        val half = strokeWidth / 2f
        for (s in segments) {
            val r = Cell(s).apply { inset(half, half) }
            paint.style = Paint.Style.FILL
            paint.color = if (s.position == selectedSegment) selectedColor else Color.TRANSPARENT
            canvas.drawRoundRect(r, radius.toFloat(), radius.toFloat(), paint)
            paint.style = Paint.Style.STROKE
            paint.color = selectedColor
            canvas.drawRoundRect(r, radius.toFloat(), radius.toFloat(), paint)
            paint.style = Paint.Style.FILL
            paint.color = if (s.position == selectedSegment) Color.WHITE else selectedColor
            canvas.drawText(s.text, r.centerX(), r.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val s = segments.firstOrNull { Cell(it).contains(event.x, event.y) } ?: return true
            val previous = selectedSegment
            selectedSegment = s.position
            invalidate()
            performClick()
            listeners.toList().forEach { it(s, previous, true) }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
