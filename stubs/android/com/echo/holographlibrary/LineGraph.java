// Stand-in for com.echo.holographlibrary.LineGraph of the HoloGraph chart library (not served): a
// View that draws its lines, each in its colour, over a baseline. X runs from the smallest to the
// largest x of all points; y runs over the range given to setRangeY, or else over the points' own.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineGraph extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Line> lines = new ArrayList<Line>();
	private boolean rangeYSet;
	private float minY;
	private float maxY;

	public LineGraph(Context context) {
		super(context);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLine(Line line) {
		lines.add(line);
		invalidate();
	}

	public void setRangeY(float min, float max) {
		minY = min;
		maxY = max;
		rangeYSet = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float lowY = Float.MAX_VALUE, highY = -Float.MAX_VALUE;
		for (Line line : lines) {
			for (LinePoint point : line.points) {
				minX = Math.min(minX, point.x);
				maxX = Math.max(maxX, point.x);
				lowY = Math.min(lowY, point.y);
				highY = Math.max(highY, point.y);
			}
		}
		if (minX > maxX)
			return;
		if (rangeYSet) {
			lowY = minY;
			highY = maxY;
		}
		// A single x or y value has no span; it is drawn at the left or the bottom.
		float spanX = maxX > minX ? maxX - minX : 1;
		float spanY = highY > lowY ? highY - lowY : 1;

		float density = getResources().getDisplayMetrics().density;
		float pad = 4 * density;
		float left = getPaddingLeft() + pad;
		float right = getWidth() - getPaddingRight() - pad;
		float top = getPaddingTop() + pad;
		float bottom = getHeight() - getPaddingBottom() - pad;

		paint.setStrokeWidth(density);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(left, bottom, right, bottom, paint);

		paint.setStrokeWidth(2 * density);
		for (Line line : lines) {
			paint.setColor(line.color);
			float lastX = 0, lastY = 0;
			for (int i = 0; i < line.points.size(); i++) {
				LinePoint point = line.points.get(i);
				float x = left + (right - left) * (point.x - minX) / spanX;
				float y = bottom - (bottom - top) * (point.y - lowY) / spanY;
				if (i > 0)
					canvas.drawLine(lastX, lastY, x, y, paint);
				canvas.drawCircle(x, y, 2 * density, paint);
				lastX = x;
				lastY = y;
			}
		}
	}
}
