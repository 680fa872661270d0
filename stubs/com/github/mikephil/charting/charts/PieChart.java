// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/** Slices of the first data set around a ring (or a disc without the hole), the centre text and the custom legend below. */
public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private float centerTextSize = 12f * density;
    private Typeface centerTextTypeface;
    private int centerTextColor = Color.BLACK, holeColor = Color.WHITE;
    private boolean drawHole = true;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; invalidate(); }
    public void setCenterTextSize(float size) { centerTextSize = size * density; }
    public void setCenterTextTypeface(Typeface tf) { centerTextTypeface = tf; }
    public void setCenterTextColor(int color) { centerTextColor = color; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setHoleColor(int color) { holeColor = color; }
    /**
     * Ignored: no labels are drawn on slices, though the library draws them by default.
     */
    public void setDrawEntryLabels(boolean enabled) { }

    @Override
    protected void DrawData(Canvas canvas, RectF r) {
        // Only entries given through setCustom are shown; the library builds legend entries from
        // the data when none are set.
        LegendEntry[] entries = legend.isEnabled() ? legend.custom : new LegendEntry[0];
        float legendHeight = entries.length > 0 ? legend.getTextSize() * 2 : 0;
        float size = Math.min(r.width(), r.height() - legendHeight);
        if (size <= 0) return;
        RectF oval = new RectF(r.centerX() - size / 2, r.top, r.centerX() + size / 2, r.top + size);
        PieDataSet set = data.getDataSetByIndex(0);
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.max(0, set.getEntryForIndex(i).getY());
        float ring = size / 4;
        if (drawHole) oval.inset(ring / 2, ring / 2);
        paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(ring);
        float angle = 270;
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            float sweep = 360 * Math.max(0, set.getEntryForIndex(i).getY()) / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, !drawHole, paint);
            angle += sweep;
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawHole && Color.alpha(holeColor) != 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(oval.centerX(), oval.centerY(), size / 2 - ring, paint);
        }
        paint.setTextSize(centerTextSize);
        paint.setColor(centerTextColor);
        paint.setTypeface(centerTextTypeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // Drawn as one line of plain text, so line breaks and styling in the CharSequence are
        // lost; the library lays it out over several lines.
        canvas.drawText(centerText.toString(), oval.centerX(), oval.centerY() + centerTextSize / 3, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // the legend: a coloured square and the label of each entry, in one centred row
        float width = 0, form = legend.getTextSize() * 0.8f, gap = form / 2;
        TextPaint(legend);
        for (LegendEntry e : entries) width += form + gap + paint.measureText(e.label) + 2 * gap;
        float x = r.centerX() - width / 2, y = r.bottom - legendHeight / 3;
        for (LegendEntry e : entries) {
            paint.setColor(e.formColor);
            canvas.drawRect(x, y - form, x + form, y, paint);
            x += form + gap;
            Text(canvas, legend, e.label, x, y, Paint.Align.LEFT);
            x += paint.measureText(e.label) + 2 * gap;
        }
    }
}
