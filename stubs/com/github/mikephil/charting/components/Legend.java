// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE, CIRCLE, LINE }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public LegendEntry[] custom = new LegendEntry[0];

    /**
     * Ignored; legends draw in one centred row.
     */
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { }
    public void setOrientation(LegendOrientation o) { }
    public void setWordWrapEnabled(boolean b) { }
    public void setYEntrySpace(float space) { }
    public void setCustom(LegendEntry[] entries) { custom = entries; }
}
