// Replacement for GraphView 3's LineGraphView: draws each series as a line through its points.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The library's LineGraphView can also fill beneath the line; this stub only strokes it.
 */
public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries series, Paint paint, float left, float top,
            float width, float height, double minX, double sizeX, double minY, double sizeY) {
        Path path = new Path();
        boolean first = true;
        for (GraphViewDataInterface value : series.values) {
            float x = left + (float) ((value.getX() - minX) / sizeX * width);
            float y = top + height - (float) ((value.getY() - minY) / sizeY * height);
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
