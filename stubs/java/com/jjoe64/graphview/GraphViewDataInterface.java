// Replacement for GraphView 3's GraphViewDataInterface: one data point of a series.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
