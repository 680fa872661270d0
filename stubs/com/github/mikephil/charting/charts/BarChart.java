// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** One bar from 0 to y per entry, barWidth wide around its x, with its shadow over the whole y range. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Ignored: values are always drawn centred inside each bar, where the library can place them
     * above the bar's end.
     */
    public void setDrawValueAboveBar(boolean enabled) { }
    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }

    @Override
    protected float XPad() { return data.getBarWidth() / 2; }

    @Override
    protected void DrawSets(Canvas canvas) {
        float w = data.getBarWidth() / 2, base = Math.max(yRange[0], Math.min(0, yRange[1]));
        for (Object s : data.getDataSets()) {
            BarDataSet set = (BarDataSet) s;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                paint.setStyle(Paint.Style.FILL);
                if (drawBarShadow) {
                    paint.setColor(set.getBarShadowColor());
                    canvas.drawRect(Rect(e.getX() - w, yRange[0], e.getX() + w, yRange[1]), paint);
                }
                RectF bar = Rect(e.getX() - w, base, e.getX() + w, e.getY());
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (set.getBarBorderWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getBarBorderWidth() * density);
                    paint.setColor(set.getBarBorderColor());
                    canvas.drawRect(bar, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(set.getValueTextSize() * density);
                    paint.setColor(set.getValueTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    String v = set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(e.getY()) : String.valueOf(e.getY());
                    canvas.drawText(v, bar.centerX(), bar.centerY() + paint.getTextSize() / 3, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
    }

    private RectF Rect(float x0, float y0, float x1, float y1) {
        float[] a = Map(x0, y0), b = Map(x1, y1);
        return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }
}
