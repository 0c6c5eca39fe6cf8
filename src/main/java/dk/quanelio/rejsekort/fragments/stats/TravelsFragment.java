/*
 * Shows travel-count statistics for the active card: averages per day, week, month and year over
 * the recorded span, total and latest-30-day counts, and missing check-outs. updateScreen turns
 * the first and latest travel times into fractional days. It then passes those days and the total
 * count to each helper in display order and adds a chart pager when showGraphs allows. The nested
 * charts supply count cursors and use the counts unchanged as bar heights.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.SimpleAdapter;

import dk.quanelio.rejsekort.FragmentArrayPageAdapter;
import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.database.RejsekortStorage;
import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TravelsFragment extends StatsDetailFragment {

	private static final String TAG = "TravelsFragment";

	@Override
	public void updateScreen() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

		final RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());
		final Cursor cursor = rejsekortStorage.getFirstAndLatestTravelDate(getRejsekortActivity().getActiveCard().getId());

		// With no row, an empty list is bound and the pager is left untouched.
		if (cursor.moveToFirst()) {
			long minDate = cursor.getLong(0);
			long maxDate = cursor.getLong(1);

			// Dividing by 86400.0 keeps fractions, so 129600 seconds gives 1.5 days rather than 1.
			double numberOfDays = (maxDate - minDate) / 86400.0;
			// Travels at one time, such as a single travel, count as one day.
			if (numberOfDays == 0)
				numberOfDays = 1;

			Log.d(TAG, "Number of days: " + numberOfDays);

			final int totalCount = RejsekortStorage.getInstance(getActivity()).getCountOfTravels(getRejsekortActivity().getActiveCard().getId());

			// The helpers add rows in call order, which is also the order shown in the list.
			addPerDay(list, numberOfDays, totalCount);
			addPerWeek(list, numberOfDays, totalCount);
			addPerMonth(list, numberOfDays, totalCount);
			addPerYear(list, numberOfDays, totalCount);
			addTravels(list, numberOfDays, totalCount);
			addLatest30days(list);
			addMissingCheckouts(list);
			addLatestMissingCheckout(list);

			if (showGraphs()) {

				final ArrayList<Pair<String, String>> pairs = new ArrayList<>();
				pairs.add(new Pair(DayChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_day, R.string.chart_travels_per_day)));
				pairs.add(new Pair(WeekChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_week, R.string.chart_travels_per_week)));
				pairs.add(new Pair(MonthChartFragment.class.getName(), getLabelForCharts(R.string.chart_per_month, R.string.chart_travels_per_month)));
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

	/**
	 * numberOfDays is not 0 here, because updateScreen replaces 0 with 1. For example, 30 travels
	 * over 15 days give 2 per day.
	 */
	private void addPerDay(ArrayList<Map<String, String>> list, double numberOfDays, int totalCount) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_times_per_day));
		item.put("value", OverviewFragment.Companion.getNumberFormat().format(1. * totalCount / numberOfDays));
		list.add(item);
	}

	/**
	 * The same daily rate times 7, so 30 travels over 15 days give 14.
	 */
	private void addPerWeek(ArrayList<Map<String, String>> list, double numberOfDays, int totalCount) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_times_per_week));
		item.put("value", OverviewFragment.Companion.getNumberFormat().format(1. * totalCount / numberOfDays * 7));
		list.add(item);
	}

	/**
	 * The daily rate times an average month of 365 / 12 days, so 2 per day gives about 60.8.
	 */
	private void addPerMonth(ArrayList<Map<String, String>> list, double numberOfDays, int totalCount) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_times_per_month));
		item.put("value", OverviewFragment.Companion.getNumberFormat().format(1. * totalCount / numberOfDays * 365 / 12));
		list.add(item);
	}

	/**
	 * The daily rate times 365, so 2 per day gives 730.
	 */
	private void addPerYear(ArrayList<Map<String, String>> list, double numberOfDays, int totalCount) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_times_per_year));
		item.put("value", OverviewFragment.Companion.getNumberFormat().format(1. * totalCount / numberOfDays * 365));
		list.add(item);
	}

	private void addTravels(ArrayList<Map<String, String>> list, double numberOfDays, int totalCount) {
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_totalcount));
		item.put("value", String.valueOf(totalCount));
		list.add(item);
	}

	/**
	 * The row is added even when the count is 0.
	 */
	private void addMissingCheckouts(ArrayList<Map<String, String>> list) {
		int checkoutMissing = RejsekortStorage.getInstance(getActivity()).getCountOfCheckoutMissing(getRejsekortActivity().getActiveCard().getId());
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_missing_checkouts));
		item.put("value", String.valueOf(checkoutMissing));
		list.add(item);
	}

	private void addLatestMissingCheckout(ArrayList<Map<String, String>> list) {
		Date latestCheckoutMissing = RejsekortStorage.getInstance(getActivity()).getLatestCheckoutMissing(getRejsekortActivity().getActiveCard().getId());
		Map<String, String> item = new HashMap<String, String>(2);

		// Null means there is no missing check-out, so no row is added, unlike the count row
		// above.
		if (latestCheckoutMissing == null) {
			return;
		}

		item.put("name", getString(R.string.statistics_latest_missing_checkout));
		item.put("value", String.valueOf(OverviewFragment.Companion.getDATE_FORMAT().format(latestCheckoutMissing)));
		list.add(item);
	}

	/**
	 * The row is added even when no travels fall in the period.
	 */
	private void addLatest30days(ArrayList<Map<String, String>> list) {
		int travelsLatest30Days = RejsekortStorage.getInstance(getActivity()).getCountOfTravelsLatest30Days(getRejsekortActivity().getActiveCard().getId());
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_latest_30_days));
		item.put("value", String.valueOf(travelsLatest30Days));
		list.add(item);
	}

	/**
	 * Bar chart of travel counts per day, with each count used unchanged as the bar height.
	 */
	public static class DayChartFragment extends BarChartFragment {

		@Override
		Cursor getCursor() {
			return RejsekortStorage.getInstance(getActivity()).getStatsCountPerDay(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		boolean showBarText() {
			return true;
		}

		@Override
		int toBarValue(int count) {
			return count;
		}
	}

	/**
	 * Weekly version of the count bar chart.
	 */
	public static class WeekChartFragment extends BarChartFragment {

		@Override
		Cursor getCursor() {
			return RejsekortStorage.getInstance(getActivity()).getStatsCountPerWeek(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		boolean showBarText() {
			return true;
		}

		@Override
		int toBarValue(int count) {
			return count;
		}
	}

	/**
	 * Monthly version of the count bar chart.
	 */
	public static class MonthChartFragment extends BarChartFragment {

		@Override
		Cursor getCursor() {
			return RejsekortStorage.getInstance(getActivity()).getStatsCountPerMonth(getRejsekortActivity().getActiveCard().getId());
		}

		@Override
		boolean showBarText() {
			return true;
		}

		@Override
		int toBarValue(int count) {
			return count;
		}
	}

	/**
	 * Weekday pie of travel counts. PieChartFragment needs column 1 to be a weekday index in 0..6.
	 */
	public static class WeekdayChartFragment extends PieChartFragment {
		@Override
		Cursor getCursor() {

			final RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());

			return rejsekortStorage.getStatsCountWeekdays(getRejsekortActivity().getActiveCard().getId());
		}
	}
}
