// Stand-in for com.echo.holographlibrary.BarGraph of the HoloGraph chart library (not served): a
// View that draws its bars side by side from a common baseline, scaled to the largest value, each
// with its name below it and, when setShowBarText(true), its value label above it.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<Bar> bars = new ArrayList<Bar>();
	private boolean showBarText;

	public BarGraph(Context context) {
		super(context);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBars(ArrayList<Bar> bars) {
		this.bars = bars;
		invalidate();
	}

	public void setShowBarText(boolean showBarText) {
		this.showBarText = showBarText;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bars.isEmpty())
			return;
		float density = getResources().getDisplayMetrics().density;
		float pad = 4 * density;
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		float textHeight = paint.getTextSize() + pad;

		float max = 0;
		for (Bar bar : bars)
			max = Math.max(max, bar.value);
		// The names take the bottom row and the value labels the space above the highest bar.
		float bottom = getHeight() - getPaddingBottom() - textHeight;
		float top = getPaddingTop() + (showBarText ? textHeight : 0);
		float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) bars.size();
		for (int i = 0; i < bars.size(); i++) {
			Bar bar = bars.get(i);
			float left = getPaddingLeft() + i * slot;
			float barTop = max > 0 ? bottom - (bottom - top) * bar.value / max : bottom;
			paint.setColor(bar.color);
			canvas.drawRect(left + pad, barTop, left + slot - pad, bottom, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(bar.name, left + slot / 2, getHeight() - getPaddingBottom() - pad, paint);
			if (showBarText)
				canvas.drawText(bar.valueLabel, left + slot / 2, barTop - pad, paint);
		}
	}
}
