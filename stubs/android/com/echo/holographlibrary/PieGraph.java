// Stand-in for com.echo.holographlibrary.PieGraph of the HoloGraph chart library (not served): a
// View that draws its slices clockwise from the top, each in its colour with an angle in proportion
// to its share of the total value, and writes each slice's title on it.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PieGraph extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

	public PieGraph(Context context) {
		super(context);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void removeSlices() {
		slices.clear();
		invalidate();
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = 0;
		for (PieSlice slice : slices)
			total += slice.value;
		if (total == 0)
			return;
		float density = getResources().getDisplayMetrics().density;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float centerX = getPaddingLeft() + width / 2;
		float centerY = getPaddingTop() + height / 2;
		float radius = Math.min(width, height) / 2 - 4 * density;
		RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		float start = -90;
		for (PieSlice slice : slices) {
			float sweep = 360 * slice.value / total;
			paint.setColor(slice.color);
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
		// The titles go on after all slices so no later slice covers them.
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		start = -90;
		for (PieSlice slice : slices) {
			float sweep = 360 * slice.value / total;
			double middle = Math.toRadians(start + sweep / 2);
			canvas.drawText(slice.title, centerX + (float) Math.cos(middle) * radius * 0.65f,
					centerY + (float) Math.sin(middle) * radius * 0.65f + paint.getTextSize() / 3, paint);
			start += sweep;
		}
	}
}
