// Replacement for GraphView 3's GraphViewStyle: the graph's legend width in pixels.
package com.jjoe64.graphview;

public class GraphViewStyle {

    private int mLegendWidth = 120;

    public int getLegendWidth() {
        return mLegendWidth;
    }

    public void setLegendWidth(int legendWidth) {
        mLegendWidth = legendWidth;
    }
}
