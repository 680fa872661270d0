// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter formatter;
    protected Float min, max;
    private int labelCount = 6;
    protected boolean drawGridLines = true, drawAxisLine = true, granularityEnabled;
    protected float granularity = 1f;

    public ValueFormatter getValueFormatter() { return formatter != null ? formatter : (formatter = new ValueFormatter() {}); }
    public void setValueFormatter(ValueFormatter f) { formatter = f; }
    /**
     * Gives 0 when unset, where the library returns the bound computed from the data.
     */
    public float getAxisMinimum() { return min == null ? 0f : min; }
    public void setAxisMinimum(float v) { min = v; }
    public float getAxisMaximum() { return max == null ? 0f : max; }
    public void setAxisMaximum(float v) { max = v; }
    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = count; }
    /**
     * The force flag is ignored.
     */
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public void setDrawGridLines(boolean b) { drawGridLines = b; }
    public void setDrawAxisLine(boolean b) { drawAxisLine = b; }
    public float getGranularity() { return granularity; }
    public void setGranularity(float g) { granularity = g; }
    public boolean isGranularityEnabled() { return granularityEnabled; }
    public void setGranularityEnabled(boolean b) { granularityEnabled = b; }
    /** The axis range: the set bounds, else the data's. */
    public float[] Range(float dataMin, float dataMax) {
        return new float[]{min != null ? min : dataMin, max != null ? max : dataMax};
    }
}
