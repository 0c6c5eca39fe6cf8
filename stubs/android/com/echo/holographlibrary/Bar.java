// Stand-in for com.echo.holographlibrary.Bar of the HoloGraph chart library (not served): one bar
// of a BarGraph, with its name, value, value label and colour.
package com.echo.holographlibrary;

public class Bar {
	String name;
	float value;
	String valueLabel;
	int color;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setValueLabel(String valueLabel) {
		this.valueLabel = valueLabel;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
