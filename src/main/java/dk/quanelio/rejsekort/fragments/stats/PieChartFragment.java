/*
 * Abstract chart page that rebuilds the pie graph from a cursor supplied by a subclass, with one
 * slice per row. Column 0 sets the slice size. Column 1 is a weekday index that picks both the
 * slice colour and its title.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import dk.quanelio.rejsekort.fragments.StatisticsFragment;

public abstract class PieChartFragment extends ChartFragment {

	private static final String TAG = "PieChartFragment";

	abstract Cursor getCursor();

	@Override
	void addChart(View layout) {

		getPieGraph(layout).setVisibility(View.VISIBLE);

		// There are seven colours indexed by column 1, so that column must lie in 0..6 or the
		// lookup throws.
		String[] colors = new String[]{"#77CC55", "#FFBB33", "#AA66CC", "#FFBBCC", "#5588AA", "#CC9900", "#CC0099"};
		Cursor cursor = getCursor();
		PieGraph pieGraph = getPieGraph(layout);

		// Clears slices from an earlier fill so that a second call does not stack duplicates on
		// the graph.
		pieGraph.removeSlices();
		while (cursor.moveToNext()) {
			PieSlice slice = new PieSlice();
			slice.setColor(Color.parseColor(colors[cursor.getInt(1)]));
			slice.setValue(cursor.getInt(0));
			slice.setTitle(StatisticsFragment.getWeekdayname(cursor.getInt(1)));
			pieGraph.addSlice(slice);
		}
		cursor.close();
	}
}
