// Stand-in for com.echo.holographlibrary.Line of the HoloGraph chart library (not served): the
// points of one line of a LineGraph, in the order they were added, and its colour.
package com.echo.holographlibrary;

import java.util.ArrayList;

public class Line {
	final ArrayList<LinePoint> points = new ArrayList<LinePoint>();
	int color;

	public void addPoint(LinePoint point) {
		points.add(point);
	}

	public void setColor(int color) {
		this.color = color;
	}
}
