// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    float scaleX = 1f;

    public float getScaleX() { return scaleX; }
    public void zoom(float sx) { scaleX = Math.max(1f, scaleX * sx); }
}
