/*
 * Holds one fixed x/y point of a GraphView series, which the graph library reads back only through
 * getX and getY.
 */
package com.lanlelio.lanlelio_openroads.util;

import com.jjoe64.graphview.GraphViewDataInterface;

/**
 * One x/y point of a graph series.
 */
public class GraphViewData implements GraphViewDataInterface {

	private final double x;
	private final double y;

	public GraphViewData(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}
}
