// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    /**
     * The description is never drawn and only styles the no-data text, while the library draws its
     * text in a corner of the chart.
     */
    private Description description = new Description();
    protected final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density = getResources().getDisplayMetrics().density;
    private final float[] extra = new float[4];

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; invalidate(); }
    public Description getDescription() { return description; }
    public void setDescription(Description d) { description = d; }
    public Legend getLegend() { return legend; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public void setExtraOffsets(float left, float top, float right, float bottom) { extra[0] = left; extra[1] = top; extra[2] = right; extra[3] = bottom; }
    public void setExtraBottomOffset(float offset) { extra[3] = offset; }
    /**
     * Ignored: taps highlight nothing, unlike the library.
     */
    public void setHighlightPerTapEnabled(boolean enabled) { }
    public void notifyDataSetChanged() { invalidate(); }
    // drawn at once: no animation
    public void animateXY(int durationX, int durationY) { invalidate(); }
    public void animateY(int duration) { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = new RectF(getPaddingLeft() + Math.max(0, extra[0]) * density, getPaddingTop() + Math.max(0, extra[1]) * density,
                getWidth() - getPaddingRight() - Math.max(0, extra[2]) * density, getHeight() - getPaddingBottom() - Math.max(0, extra[3]) * density);
        if (r.width() <= 0 || r.height() <= 0) return;
        if (data == null || data.getDataSetCount() == 0) {
            Text(canvas, description, "No chart data available.", r.centerX(), r.centerY(), Paint.Align.CENTER);
            return;
        }
        DrawData(canvas, r);
    }

    protected abstract void DrawData(Canvas canvas, RectF content);

    protected Paint TextPaint(ComponentBase style) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(style.getTextSize());
        paint.setColor(style.getTextColor());
        paint.setTypeface(style.getTypeface());
        return paint;
    }

    protected void Text(Canvas canvas, ComponentBase style, String text, float x, float y, Paint.Align align) {
        TextPaint(style).setTextAlign(align);
        canvas.drawText(text, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
