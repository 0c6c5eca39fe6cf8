/*
 * Shows travel-time statistics for the active card: the span of recorded days, the total time
 * travelled and the average per day, plus a pager of charts. updateScreen reads the first and
 * latest travel times, derives whole days and fetches the summed travel seconds. It converts those
 * seconds to minutes for the list rows and, when showGraphs is true, gives the pager an adapter
 * built from chart class names and labels. The nested bar charts turn seconds into minutes, and
 * toNiceDurationFormat formats both the list values and the bar labels.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.SimpleAdapter;

import dk.quanelio.rejsekort.FragmentArrayPageAdapter;
import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.database.RejsekortStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TimeFragment extends StatsDetailFragment {

	private static final String TAG = "TimeFragment";

	@Override
	public void updateScreen() {
		final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

		final RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());
		final Cursor cursor = rejsekortStorage.getFirstAndLatestTravelDate(getRejsekortActivity().getActiveCard().getId());

		// With no row, an empty list is bound and the pager is left untouched.
		if (cursor.moveToFirst()) {
			long minDate = cursor.getLong(0);
			long maxDate = cursor.getLong(1);
			long secondsInDay = 86400L;
			// Integer division drops partial days, so 129600 seconds gives 1 day and same-day
			// travels give 0.
			long numberOfDays = (maxDate - minDate) / secondsInDay;

			Log.d(TAG, "Number of days: " + numberOfDays);

			final int totalSeconds = rejsekortStorage.getSumOfTimeSpentTravels(getRejsekortActivity().getActiveCard().getId());

			addPeriodOfRegisteredData(list, numberOfDays);
			// Dividing by 60. keeps the leftover seconds as a fraction of a minute.
			addSumOfTimeSpentTravels(list, totalSeconds / 60.);
			addTimeSpentPerDay(list, totalSeconds / 60., numberOfDays);



			if (showGraphs()) {
				// Each pair holds a chart fragment class name and its page label, and the pages
				// follow this order.
				final ArrayList<Pair<String, String>> pairs = new ArrayList<>();
				pairs.add(new Pair(DayChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_day, R.string.chart_minutes_per_day)));
				pairs.add(new Pair(WeekChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_week, R.string.chart_minutes_per_week)));
				pairs.add(new Pair(MonthChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_month, R.string.chart_minutes_per_month)));
				pairs.add(new Pair(WeekdayChartFragment.class.getName(), getLabelForCharts(R.string.chart_weekdays, R.string.chart_percent_distribution)));

				getViewPager().setVisibility(View.VISIBLE);
				getViewPager().setAdapter(new FragmentArrayPageAdapter(getChildFragmentManager(), pairs, getActivity()));
				Log.d(TAG, "Showing charts, and sat adapter");
			}
		}
		cursor.close();

		final String[] from = new String[]{"name", "value"};
		final int[] to = new int[]{R.id.textViewStatName, R.id.textViewStatValue};
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.list_statistics, from, to);
		getListViewStatistics().setAdapter(adapter);
	}

	private void addSumOfTimeSpentTravels(ArrayList<Map<String, String>> list, double totalMinutes) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_time_traveled));
		item.put("value", toNiceDurationFormat(getActivity(), totalMinutes));
		list.add(item);
	}

	private void addTimeSpentPerDay(ArrayList<Map<String, String>> list, double totalMinutes, long numberOfDays) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_time_traveled_per_day));
		// Travels within one day count as one day.
		item.put("value", toNiceDurationFormat(getActivity(), totalMinutes /  Math.max(numberOfDays, 1)));
		list.add(item);
	}

	private void addPeriodOfRegisteredData(ArrayList<Map<String, String>> list, long numberOfDays) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_period_of_registered_data));
 	    // The day count is shown as a whole number.
 	    item.put("value", ((int)numberOfDays) + " " + getString(R.string.days));
		list.add(item);
	}

	/**
	 * Formats a duration given in minutes as days, hours and minutes.
	 */
	public static String toNiceDurationFormat(Context context, double minutes) {
		// For 1565.5 minutes, hours is 26, so days is 1, hours is 2 and minutes is 5.5, which is
		// shown truncated as 5.
		int hours = (int) (minutes / 60);
		int days = hours / 24;
		hours %= 24;
		minutes %= 60;

		// The largest non-zero unit picks the pattern, so under one hour only minutes are shown.
		if (days > 0) {
			return context.getString(R.string.days_hours_minutes_pattern, days, hours, (int) minutes);
		} else if (hours > 0) {
			return context.getString(R.string.hours_minutes_pattern, hours, (int) minutes);
		} else {
			return context.getString(R.string.minutes_pattern, (int) minutes);
		}
	}

	/**
	 * Bar chart of travel time per day, whose valueLabel and toBarValue turn the seconds they
	 * receive into whole minutes.
	 */
	public static class DayChartFragment extends BarChartFragment {

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		String valueLabel(int seconds) {
			// seconds / 60 is integer division, so anything under 60 is dropped before formatting.
			return toNiceDurationFormat(getActivity(), seconds / 60);
		}

		@Override
		Cursor getCursor() {
			RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());
			return rejsekortStorage.getStatsTimePerDay(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		int toBarValue(int seconds) {
			// Bar heights are seconds / 60, truncated: 125 gives 2.
			return seconds / 60;
		}

		@Override
		boolean showBarText() {
			return true;
		}
	}

	/**
	 * Weekly version of the time bar chart, using the same minute conversion.
	 */
	public static class WeekChartFragment extends BarChartFragment {

		@Override
		String valueLabel(int seconds) {
			// 119 seconds becomes 1 minute before formatting.
			return toNiceDurationFormat(getActivity(), seconds / 60);
		}

		@Override
		Cursor getCursor() {
			RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());
			return rejsekortStorage.getStatsTimePerWeek(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		int toBarValue(int seconds) {
			return seconds / 60;
		}

		@Override
		boolean showBarText() {
			return true;
		}
	}

	/**
	 * Monthly version of the time bar chart, using the same minute conversion.
	 */
	public static class MonthChartFragment extends BarChartFragment {

		@Override
		String valueLabel(int seconds) {
			return toNiceDurationFormat(getActivity(), seconds / 60);
		}

		@Override
		Cursor getCursor() {
			RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());
			return rejsekortStorage.getStatsTimePerMonth(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		int toBarValue(int seconds) {
			return seconds / 60;
		}

		@Override
		boolean showBarText() {
			return true;
		}
	}

	/**
	 * Weekday pie of travel time. PieChartFragment needs column 1 of this cursor to be a weekday
	 * index in 0..6.
	 */
	public static class WeekdayChartFragment extends PieChartFragment {
		@Override
		Cursor getCursor() {

			final RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());

			return rejsekortStorage.getStatsTimeWeekdays(getRejsekortActivity().getActiveCard().getId());
		}
	}
}
