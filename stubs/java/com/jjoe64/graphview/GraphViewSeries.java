// Replacement for GraphView 3's GraphViewSeries: a described, styled list of data points that
// can be appended to, keeping at most a given number of the latest points.
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    final GraphViewSeriesStyle style;
    final List<GraphViewDataInterface> values;
    final List<GraphView> graphViews = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
        this.description = description;
        this.style = style;
        this.values = new ArrayList<GraphViewDataInterface>(Arrays.asList(values));
    }

    public void appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataPoints) {
        values.add(value);
        while (values.size() > maxDataPoints) {
            values.remove(0);
        }
        if (scrollToEnd) {
            for (GraphView graphView : graphViews) {
                graphView.scrollToEnd();
            }
        }
    }
}
