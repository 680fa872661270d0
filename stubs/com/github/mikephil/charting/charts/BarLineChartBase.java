// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import java.util.TreeSet;

/**
 * Axes and the mapping of (x, y) values into the content area; x runs left to right (bottom to top
 * when horizontal), y bottom to top (left to right when horizontal). Labels: x at the entries'
 * x values, y at the evenly spaced label count of the first enabled y axis.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    /**
     * These flags and the gesture listener are only stored: the stub handles no touch, while the
     * library drags, scales and reports gestures.
     */
    private boolean dragEnabled = true, scaleXEnabled = true, scaleYEnabled = true, dragDecelerationEnabled = true, doubleTapToZoomEnabled = true;
    private OnChartGestureListener gestureListener;
    protected RectF area;
    protected float[] xRange, yRange;

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Ignored: no grid background is drawn, unlike the library.
     */
    public void setDrawGridBackground(boolean enabled) { }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean b) { dragEnabled = b; }
    public boolean isScaleXEnabled() { return scaleXEnabled; }
    public void setScaleXEnabled(boolean b) { scaleXEnabled = b; }
    public boolean isScaleYEnabled() { return scaleYEnabled; }
    public void setScaleYEnabled(boolean b) { scaleYEnabled = b; }
    public boolean isDragDecelerationEnabled() { return dragDecelerationEnabled; }
    public void setDragDecelerationEnabled(boolean b) { dragDecelerationEnabled = b; }
    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoomEnabled; }
    public void setDoubleTapToZoomEnabled(boolean b) { doubleTapToZoomEnabled = b; }
    public OnChartGestureListener getOnChartGestureListener() { return gestureListener; }
    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }
    /**
     * Only scaleX reaches the handler; scaleY and the point x, y are ignored, whereas the library
     * zooms on both axes around that point.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) { viewPortHandler.zoom(scaleX); invalidate(); }
    /**
     * Empty: the view never moves, unlike the library, which centres it on the given values.
     */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) { }

    protected boolean IsHorizontal() { return false; }

    protected float XPad() { return 0f; }

    /** Screen point of a value pair. */
    protected float[] Map(float x, float y) {
        float fx = (x - xRange[0]) / (xRange[1] - xRange[0]), fy = (y - yRange[0]) / (yRange[1] - yRange[0]);
        return IsHorizontal() ? new float[]{area.left + fy * area.width(), area.bottom - fx * area.height()}
                : new float[]{area.left + fx * area.width(), area.bottom - fy * area.height()};
    }

    @Override
    protected void DrawData(Canvas canvas, RectF r) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        TreeSet<Float> xs = new TreeSet<>();
        for (Object s : data.getDataSets())
            for (Entry e : ((DataSet<?>) s).getValues()) {
                minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY()); maxY = Math.max(maxY, e.getY());
                xs.add(e.getX());
            }
        if (xs.isEmpty()) { minX = 0; maxX = 1; }
        xRange = xAxis.Range(minX - XPad(), maxX + XPad());
        // Only one y axis gets labels; the library labels each enabled axis.
        YAxis yAxis = axisLeft.isEnabled() ? axisLeft : axisRight;
        yRange = (axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight).Range(minY, maxY);
        if (xRange[1] <= xRange[0]) xRange[1] = xRange[0] + 1;
        if (yRange[1] <= yRange[0]) yRange[1] = yRange[0] + 1;
        String[] xLabels = new String[xs.size()];
        int i = 0, step = Math.max(1, (xs.size() + 5) / 6);
        float xLabelWidth = 0, lineHeight = xAxis.getTextSize() * 1.4f;
        for (float x : xs) {
            xLabels[i] = xAxis.isEnabled() && i % step == 0 ? xAxis.getValueFormatter().getAxisLabel(x, xAxis) : "";
            xLabelWidth = Math.max(xLabelWidth, TextPaint(xAxis).measureText(xLabels[i++]));
        }
        boolean yLabels = yAxis.isEnabled() && yAxis.getLabelCount() > 1;
        area = new RectF(r);
        if (IsHorizontal()) {
            area.left += xLabelWidth + 4 * density;
            if (yLabels) area.bottom -= lineHeight;
        } else {
            if (xLabelWidth > 0) area.bottom -= lineHeight;
            if (yLabels) {
                area.left += TextPaint(yAxis).measureText(yAxis.getValueFormatter().getAxisLabel(yRange[1], yAxis)) + 4 * density;
                area.top += yAxis.getTextSize() / 2;
            }
        }
        if (area.width() <= 0 || area.height() <= 0) return;
        i = 0;
        // x labels sit below the plot (left of it when horizontal) whatever XAxis position is set;
        // the library honours that position.
        for (float x : xs) {
            float[] p = Map(x, yRange[0]);
            if (IsHorizontal()) Text(canvas, xAxis, xLabels[i++], p[0] - 4 * density, p[1] + xAxis.getTextSize() / 3, Paint.Align.RIGHT);
            else Text(canvas, xAxis, xLabels[i++], p[0], area.bottom + xAxis.getTextSize(), Paint.Align.CENTER);
        }
        for (int k = 0; yLabels && k < yAxis.getLabelCount(); k++) {
            float v = yRange[0] + k * (yRange[1] - yRange[0]) / (yAxis.getLabelCount() - 1);
            float[] p = Map(xRange[0], v);
            String label = yAxis.getValueFormatter().getAxisLabel(v, yAxis);
            if (IsHorizontal()) Text(canvas, yAxis, label, p[0], area.bottom + yAxis.getTextSize(), k == 0 ? Paint.Align.LEFT : k == yAxis.getLabelCount() - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            else Text(canvas, yAxis, label, area.left - 4 * density, p[1] + yAxis.getTextSize() / 3, Paint.Align.RIGHT);
        }
        canvas.save();
        canvas.clipRect(area);
        DrawSets(canvas);
        canvas.restore();
    }

    protected abstract void DrawSets(Canvas canvas);
}
