/*
 * Builds the expenses statistics page for the active card. updateScreen reads the first and latest
 * travel dates and the sum of travel prices, then derives average spending per day, week, month
 * and year. It adds the spending of the latest 30 days and the total, and shows all of these as
 * name/value rows. Amounts are handled as hundredths, with spending negative, so they are divided
 * by 100 and negated before display. When showGraphs is true it also fills a pager with four chart
 * pages from the nested classes and, on the first showing, flips through them once.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import dk.quanelio.rejsekort.FragmentArrayPageAdapter;
import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.database.ActivityHistoryItem;
import dk.quanelio.rejsekort.database.RejsekortStorage;
import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ExpensesFragment extends StatsDetailFragment {

	/**
	 * Preference key, true by default. It is set to false right after the flip-through is
	 * scheduled, so the animation runs only once.
	 */
	public static final String STATS_GRAPH_ANIMATION = "stats_graph_animation";
	private static final String TAG = "ExpensesFragment";

	@Override
	public void updateScreen() {

        //text data
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

        RejsekortStorage storage  = RejsekortStorage.getInstance(getActivity());

        Cursor cursor = storage.getFirstAndLatestTravelDate(getRejsekortActivity().getActiveCard().getId());
        // With no row the list is shown empty and no charts are set up.
        if(cursor.moveToFirst()){
            long firstDate = cursor.getLong(0);
            long latestDate = cursor.getLong(1);
            // The dates are in seconds, so dividing by 86400 gives whole days. For example,
            // 2,592,000 s apart gives 30, and dates less than a day apart count as 1.
            long numberOfDays = Math.max((latestDate-firstDate)/(24*60*60), 1);
            Log.d(TAG, "Number of days: "+numberOfDays);

            double totalPaidTrips = storage.getSumOfTravelsPrices(getRejsekortActivity().getActiveCard().getId());
            // Example: a sum of -150000 over 30 days gives -150000 / 30 = -5000, then /100 = -50,
            // then negated to 50 kr. per day.
            double pricePerDay = ( totalPaidTrips) / numberOfDays/100.0*-1;
            Log.d(TAG, "Price per day: "+pricePerDay);

            addPricePerDay(data, pricePerDay);
            addPricePerWeek(data, pricePerDay);
            addPricePerMonth(data, pricePerDay);
            addPricePerYear(data, pricePerDay);
            addSumOfTravelLatest30Days(data);
            // The total is scaled here but is still negative; addSumOfTravelPrice negates it.
            addSumOfTravelPrice(data, totalPaidTrips/100);

            if(showGraphs()){
                // Each pair holds a chart fragment class name and its label, added in the order
                // day, week, month, then weekday.
                ArrayList<android.util.Pair<String,String>> graphs = new ArrayList<android.util.Pair<String, String>>();
                graphs.add(new android.util.Pair<String, String>(DayChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_day, R.string.chart_kroner_per_day) ));
                graphs.add(new android.util.Pair<String, String>(WeekChartFragment.class.getName(), getLabelForCharts( R.string.chart_per_week, R.string.chart_kroner_per_week) ));
                graphs.add(new android.util.Pair<String, String>(MonthChartFragment.class.getName(),getLabelForCharts( R.string.chart_per_month, R.string.chart_kroner_per_month) ));
                graphs.add(new android.util.Pair<String, String>(WeekdayChartFragment.class.getName(),getLabelForCharts( R.string.chart_weekdays, R.string.chart_percent_distribution) ));
                getViewPager().setVisibility(View.VISIBLE);
                getViewPager().setAdapter(new FragmentArrayPageAdapter(getChildFragmentManager(), graphs, getActivity()));
                Log.d(TAG, "Showing charts, and sat adapter");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity());
                if(prefs.getBoolean(STATS_GRAPH_ANIMATION, true)){
                    // flip through the charts once to show they can be swiped
                    final Timer timer = new Timer();
                    // The first tick comes after 500 ms and then every 500 ms, each moving one
                    // page forward. With four pages the ticks show pages 1, 2 and 3, and the
                    // fourth tick wraps to page 0 and cancels the timer.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on a background thread. Once the fragment is no
                            // longer added, the flip-through ends.
                            if(isAdded()==false) {
                                timer.cancel();
                                return;
                            }
                            // Pager changes must run on the main thread, so each step is posted
                            // there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int nextItem = getViewPager().getCurrentItem()+1;
                                    // Without an adapter there are no pages to flip, so the timer
                                    // stops.
                                    if(getViewPager().getAdapter()==null){
                                        timer.cancel();
                                        return;
                                    }
                                    if(nextItem>getViewPager().getAdapter().getCount()-1){
                                        nextItem = 0;
                                        timer.cancel();
                                    }
                                    getViewPager().setCurrentItem(nextItem, true);
                                }
                            });
                        }
                    }, 500,500);
                    // The flag is cleared as soon as the timer is scheduled, not when it finishes,
                    // so leaving the page mid-animation still counts as shown.
                    prefs.edit().putBoolean(STATS_GRAPH_ANIMATION, false).apply();
                }
            }

        }
        cursor.close();

        String[] from = { "name", "value" };
        // Maps the "name" and "value" keys of each row to the two text views of list_statistics.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.list_statistics, from, new int[]{R.id.textViewStatName, R.id.textViewStatValue});
        getListViewStatistics().setAdapter(adapter);
	}

    private void addPricePerDay(ArrayList<Map<String, String>> data, double pricePerDay){
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_avg_per_day));
        item.put("value", OverviewFragment.Companion.getNumberFormat().format(pricePerDay)+" kr.");
        data.add(item);
    }
    private void addPricePerMonth(ArrayList<Map<String, String>> data, double pricePerDay){
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_avg_per_month));
        // A month is taken as 365/12 days, so 50 kr. per day gives about 1520.83 kr.
        item.put("value",OverviewFragment.Companion.getNumberFormat().format(pricePerDay*365.0/12.0)+" kr.");
        data.add(item);
    }
    private void addPricePerWeek(ArrayList<Map<String, String>> data, double pricePerDay){
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_avg_per_week));
        item.put("value",OverviewFragment.Companion.getNumberFormat().format(pricePerDay*7)+" kr.");
        data.add(item);
    }
    private void addPricePerYear(ArrayList<Map<String, String>> data, double pricePerDay){
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_avg_per_year));
        item.put("value",OverviewFragment.Companion.getNumberFormat().format(pricePerDay*365)+" kr.");
        data.add(item);
    }
    private void addSumOfTravelPrice(ArrayList<Map<String, String>> data, double priceSum){
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_total_amount_spent));
        item.put("value",OverviewFragment.Companion.getNumberFormat().format(priceSum*-1)+" kr.");
        data.add(item);
    }

    private void addSumOfTravelLatest30Days(ArrayList<Map<String, String>> data) {
        // The 30-day sum is also in hundredths and negative, so -25000 shows as 250 kr.
        double priceSum = RejsekortStorage.getInstance(getActivity()).getSumOfTravelsPricesLatest30Days(getRejsekortActivity().getActiveCard().getId());
        Map<String, String> item = new HashMap<String, String>(2);
        item.put("name", getString(R.string.statistics_latest_30_days));
        item.put("value",OverviewFragment.Companion.getNumberFormat().format(priceSum/100.0*-1)+" kr.");
        data.add(item);
    }


    public static class MonthChartFragment extends BarChartFragment{

        @Override
        Cursor getCursor(){
            return RejsekortStorage.getInstance(getActivity()).getStatsExpensesPerMonth(getRejsekortActivity().getActiveCard().getId());
        }

        @Override
        int toBarValue(int value) {
            // Negates first, then divides with integer truncation: -12345 becomes 12345 / 100 =
            // 123.
            return value*-1 / 100;
        }

        @Override
        boolean showBarText() {
            return true;
        }
    }

    /**
     * Supplies only the weekday cursor; the drawing comes from PieChartFragment.
     */
    public static class WeekdayChartFragment extends PieChartFragment{

        @Override
        Cursor getCursor(){
            return RejsekortStorage.getInstance(getActivity()).getStatsExpensesWeekdays(getRejsekortActivity().getActiveCard().getId());
        }


    }

    public static class DayChartFragment extends BarChartFragment{

        @Override
        Cursor getCursor(){
            return RejsekortStorage.getInstance(getActivity()).getStatsExpensesPerDay(getRejsekortActivity().getActiveCard().getId());
        }

        @Override
        int toBarValue(int value) {
            return value*-1 / 100;
        }

        @Override
        boolean showBarText() {
            return true;
        }
    }

    public static class WeekChartFragment extends BarChartFragment{

        @Override
        Cursor getCursor(){
            return RejsekortStorage.getInstance(getActivity()).getStatsExpensesPerWeek(getRejsekortActivity().getActiveCard().getId());
        }

        @Override
        int toBarValue(int value) {
            return value*-1 / 100;
        }

        @Override
        boolean showBarText() {
            return true;
        }
    }


    /**
     * Rebuilds a balance-over-time line from the activity history of every activity type.
     */
    public static class BalanceChartFragment extends ChartFragment{
        @Override
        void addChart(View rootView) {
            LineGraph lineGraph = getLineGraph(rootView);
            lineGraph.setVisibility(View.VISIBLE);
            Cursor headers = RejsekortStorage.getInstance(getActivity()).getActivityHistoryHeaders(getRejsekortActivity().getActiveCard().getId(), EnumSet.allOf(ActivityHistoryItem.ActivityType.class));

            Line line = new Line();
            long maxX = 0;
            int maxY = 0;
            // Moving to position getCount places the cursor past the last row. The first
            // moveToPrevious then lands on the last row, so the loop reads rows from last to
            // first.
            headers.moveToPosition(headers.getCount());

            int amount = 0;
            while (headers.moveToPrevious()){
                int newAmount = headers.getInt(headers.getColumnIndexOrThrow("amount"));
                // A negative amount is deducted from the running balance; any other amount
                // replaces it as the new balance. Read in the order 200, -30, -50, the points are
                // 200, 170 and 120.
                if(newAmount < 0 ){
                    amount += newAmount;
                } else {
                    amount = newAmount;
                }

                // Rows whose running balance is negative get no point.
                if(amount < 0 )
                    continue;

                LinePoint point = new LinePoint();
                long date = headers.getLong(headers.getColumnIndexOrThrow("startdate"));
                // The start date in seconds becomes whole days, for example 172800 gives 2.
                long days = (date)/(24*60*60);

                point.setX(days);
                point.setY(amount);
                line.addPoint(point);
                // maxX counts the points added and is only logged.
                maxX++;
                maxY = Math.max(maxY, amount);
            }
            headers.close();

            line.setColor(Color.parseColor("#333333"));
            LineGraph lineG = getLineGraph(rootView);
            lineG.addLine(line);

            Log.d(TAG, "Max x is "+maxX);
            // The Y axis runs from 0 to the highest balance plotted.
            lineG.setRangeY(0, maxY);

        }
    }

}
