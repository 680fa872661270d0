// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.components;

/**
 * Only its style is used, for the no-data message.
 */
public class Description extends ComponentBase {
}
