// Stand-in for com.echo.holographlibrary.LinePoint of the HoloGraph chart library (not served):
// one x, y point of a Line.
package com.echo.holographlibrary;

public class LinePoint {
	float x;
	float y;

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
