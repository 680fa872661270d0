// Stand-in for MPAndroidChart (not served): a plain chart view family drawing its data with Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Straight lines through each set's entries, optionally filled down to the x axis and with circles at the points. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void DrawSets(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            float[] first = null, p = null;
            for (Entry e : set.getValues()) {
                p = Map(e.getX(), e.getY());
                if (first == null) { first = p; path.moveTo(p[0], p[1]); } else path.lineTo(p[0], p[1]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(p[0], area.bottom);
                fill.lineTo(first[0], area.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                int c = set.getFillColor();
                paint.setColor(Color.argb(85, Color.red(c), Color.green(c), Color.blue(c)));
                if (set.getFillDrawable() != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    set.getFillDrawable().setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                    set.getFillDrawable().draw(canvas);
                    canvas.restore();
                } else canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Width is fixed at 2 dp; the library takes the line width from the data set.
            paint.setStrokeWidth(2 * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // Circles are solid and in the line colour; by default the library uses the set's
            // circle colours and draws a hole in each.
            for (int i = 0; set.isDrawCirclesEnabled() && i < set.getEntryCount(); i++) {
                p = Map(set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY());
                canvas.drawCircle(p[0], p[1], set.getCircleRadius() * density, paint);
            }
        }
    }
}
