/*
 * Abstract chart page that draws one line from the rows of a cursor supplied by a subclass. Each
 * row becomes a point, with x counting up from 0 in row order and y taken from column 0.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LinePoint;

public abstract class LineChartFragment extends ChartFragment {

	private static final String TAG = "LineChartFragment";

	abstract Cursor getCursor();

	@Override
	void addChart(View layout) {

		getLineGraph(layout).setVisibility(View.VISIBLE);

		Cursor cursor = getCursor();
		Line line = new Line();
		int x = 0;
		while (cursor.moveToNext()) {
			LinePoint point = new LinePoint();
			point.setX(x);
			// Negation comes before the integer division, which truncates toward zero, so 250
			// gives -2 and -250 gives 2.
			point.setY(-1 * cursor.getInt(0) / 100);
			line.addPoint(point);
			x++;
		}
		cursor.close();

		line.setColor(Color.parseColor("#333333"));
		getLineGraph(layout).addLine(line);

	}
}
