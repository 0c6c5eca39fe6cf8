// Stand-in for com.echo.holographlibrary.PieSlice of the HoloGraph chart library (not served): one
// slice of a PieGraph, with its colour, value and title.
package com.echo.holographlibrary;

public class PieSlice {
	int color;
	float value;
	String title;

	public void setColor(int color) {
		this.color = color;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
