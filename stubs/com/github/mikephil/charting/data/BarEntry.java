// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }

    /** Stacked values: the bar's length is their sum. */
    public void setVals(float[] vals) {
        // Only the sum is kept, so bars draw unstacked.
        float sum = 0f;
        for (float v : vals) sum += v;
        setY(sum);
    }
}
