/*
 * Builds the reload statistics list for the active card: the latest and previous reload times, the
 * days between them, the total reload count and an estimated next reload date. updateScreen
 * collects name/value maps and adds the reload rows only when the card has travel data. It always
 * tries the next-reload estimate, then binds the list to the list view through a SimpleAdapter.
 * Each helper opens and closes its own cursor.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.database.ActivityHistoryItem;
import dk.quanelio.rejsekort.database.RejsekortStorage;
import dk.quanelio.rejsekort.fragments.OverviewFragment;
import dk.quanelio.rejsekort.fragments.StatisticsFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ReloadsFragment extends StatsDetailFragment {

	private static final String TAG = "ReloadsFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public void updateScreen() {
		final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();


		final RejsekortStorage rejsekortStorage = RejsekortStorage.getInstance(getActivity());

		final Cursor firstAndLatest = rejsekortStorage.getFirstAndLatestTravelDate(getRejsekortActivity().getActiveCard().getId());
		// Reload rows need a row from the first/latest travel query, but the next-reload estimate
		// below runs either way.
		if (firstAndLatest.moveToFirst()) {
			addReloads(list);
		}
		firstAndLatest.close();
		addNextReload(list);

		// The keys "name" and "value" fill the two text views of each list_statistics row, in that
		// order.
		final String[] from = new String[]{"name", "value"};
		final int[] to = new int[]{R.id.textViewStatName, R.id.textViewStatValue};
		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.list_statistics, from, to);
		getListViewStatistics().setAdapter(adapter);

	}

	/**
	 * The first cursor row is shown as the latest reload and the second as the previous one, with
	 * column 0 read as seconds. Any further rows are only counted.
	 */
	private void addReloads(ArrayList<Map<String, String>> list) {
		Cursor cursor = RejsekortStorage.getInstance(getActivity()).getAllReloads(getRejsekortActivity().getActiveCard().getId());
		long count = 0;

		Date latestReload = null;
		if (cursor.moveToFirst()) {
			count++;
			// Multiplying by 1000L turns the int seconds into long milliseconds for Date, so the
			// product does not overflow int.
			latestReload = new Date(cursor.getInt(0) * 1000L);
			Map<String, String> item = new HashMap<String, String>(2);
			item.put("name", getString(R.string.statistics_latest_reload));
			item.put("value", OverviewFragment.Companion.getDATE_TIME_FORMAT().format(latestReload));
			list.add(item);
		}

		Date previousReload = null;
		if (cursor.moveToNext()) {
			count++;
			previousReload = new Date(cursor.getInt(0) * 1000L);
			Map<String, String> item = new HashMap<String, String>(2);
			item.put("name", getString(R.string.statistics_previous_reload));
			item.put("value", OverviewFragment.Companion.getDATE_TIME_FORMAT().format(previousReload));
			list.add(item);
		}

		// The period row appears only when at least two reload rows exist.
		if (latestReload != null && previousReload != null) {
			Map<String, String> itemPeriod = new HashMap<String, String>(2);
			Long period = StatisticsFragment.daysBetween(previousReload, latestReload);
			itemPeriod.put("name", getString(R.string.statistics_period_latest_reloads));
			itemPeriod.put("value", period.toString() + " " + getString(R.string.days));
			list.add(itemPeriod);
		}

		// After the first two rows, this keeps stepping from the third row onward. For five rows,
		// count ends as 1 + 1 + 3 = 5.
		while (cursor.moveToNext()) {
			count++;
		}
		cursor.close();

		// The total row is always added, showing "0" when the card has no reloads.
		Map<String, String> item = new HashMap<String, String>(2);
		item.put("name", getString(R.string.statistics_totalcount));
		item.put("value", String.valueOf(count));
		list.add(item);
	}

	/**
	 * Walks the travels newest first and adds each travel's price to the balance until the balance
	 * minus the margin is no longer positive. The loop can only end early if prices are negative.
	 * The time span of the travels read is then projected forward from today.
	 */
	private void addNextReload(ArrayList<Map<String, String>> list) {

		Cursor cursor = RejsekortStorage.getInstance(getActivity()).getTravelsNewestFirst(getRejsekortActivity().getActiveCard().getId());
		// Margin subtracted from the balance when estimating the next reload
		double margin = StatisticsFragment.RELOAD_TRESHOLD;
		double balance = getRejsekortActivity().getActiveCard().getBalanceAsDouble();

		Date from = null;
		Date to = null;
		int count = 0;
		// The condition is checked before each read. A balance already at or under the margin
		// reads nothing and adds no row. Example: balance 100, margin 50 and prices of -30 give
		// 70, then 40, then the loop stops with count 2.
		while (cursor.moveToNext() && (balance - margin > 0)) {
			ActivityHistoryItem item = RejsekortStorage.toActivityHistoryItem(cursor);
			// The first travel read is the newest, so it fixes the end of the span, while from
			// keeps moving back to the oldest travel read.
			if (count == 0) {
				to = item.getStartDateAsDate();
			}
			balance += item.getPriceAsDoubleInKr();
			from = item.getStartDateAsDate();
			count++;
		}
		cursor.close();

		// Both dates are set once at least one travel was read. With exactly one travel, from and
		// to are the same date.
		if (from != null && to != null) {
			Map<String, String> itemPeriod = new HashMap<String, String>(2);
			itemPeriod.put("name", getString(R.string.statistics_expected_next_reload));
			long days = StatisticsFragment.daysBetween(from, to);

			// Adds the span in days to today's date. A 12-day span read today gives the date 12
			// days from now.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date());
			cal.add(GregorianCalendar.DAY_OF_YEAR, (int) days);
			// The value shows the date, then a new line with the day count in parentheses.
			itemPeriod.put("value", OverviewFragment.Companion.getDATE_FORMAT().format(cal.getTime()) + "\n(" + String.valueOf(days) + " " + getString(R.string.days) + ")");

			list.add(itemPeriod);
		}

	}
}
