/*
 * Draws a bar chart from a cursor that a subclass supplies. Each row becomes one green bar: its
 * height and label come from toBarValue applied to column 0, and its name comes from column 1.
 * Only the last ten rows read are kept.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.echo.holographlibrary.Bar;

import java.util.ArrayList;

public abstract class BarChartFragment extends ChartFragment {
    private static final String TAG = "BarChartFragment";

    String valueLabel(int value){
        return Integer.toString(toBarValue(value));
    }
    

	@Override
	void addChart(View rootView) {
		Log.d(TAG, "addChart for "+rootView.toString());
		getBarGraph(rootView).setVisibility(View.VISIBLE);
		Cursor cursor = getCursor();
		
		ArrayList<Bar> buckets = new ArrayList<Bar>();
		int numBars = 0;
		while(cursor.moveToNext()){

            Bar point = new Bar();
            try {
                // The name is the part after the first "-" in column 1, so "X-07" gives "07". A
                // null value gives "--".
                point.setName(cursor.getString(1).split("-")[1]);
            } catch (NullPointerException e){
                point.setName("--");
            }
			point.setValue(toBarValue(cursor.getInt(0)));
			point.setValueLabel(valueLabel(cursor.getInt(0)));
			int color = Color.parseColor("#99CC00");
			point.setColor(color);
			buckets.add(point);
            numBars++;
		}
		cursor.close();
		// keep only the latest 10 bars
		int i = numBars-10;
		while(i>0){
			buckets.remove(0);
            i--;
		}
		getBarGraph(rootView).setBars(buckets);
		getBarGraph(rootView).setShowBarText(showBarText());
	}

	abstract boolean showBarText();
	abstract Cursor getCursor();
	abstract int toBarValue(int value);

}
