// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T> {
    protected final List<T> dataSets;
    private boolean highlightEnabled = true;

    /**
     * Copies the list, unlike the library, which keeps the caller's list itself.
     */
    protected ChartData(List<T> sets) { dataSets = new ArrayList<>(sets); }
    @SafeVarargs
    protected ChartData(T... sets) { this(Arrays.asList(sets)); }

    public List<T> getDataSets() { return dataSets; }
    public T getDataSetByIndex(int index) { return dataSets.get(index); }
    public int getDataSetCount() { return dataSets.size(); }
    public void notifyDataChanged() { }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setHighlightEnabled(boolean b) { highlightEnabled = b; }
    public void setDrawValues(boolean b) { for (T s : dataSets) ((DataSet<?>) s).setDrawValues(b); }
    public void setValueFormatter(ValueFormatter f) { for (T s : dataSets) ((DataSet<?>) s).setValueFormatter(f); }
}
