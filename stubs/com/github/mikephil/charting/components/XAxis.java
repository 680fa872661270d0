// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() { return position; }
    /**
     * Stored only: labels always go below.
     */
    public void setPosition(XAxisPosition p) { position = p; }
    public void setAvoidFirstLastClipping(boolean b) { }
}
