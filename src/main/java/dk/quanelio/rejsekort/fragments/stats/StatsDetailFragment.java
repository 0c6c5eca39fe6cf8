/*
 * Abstract base for the statistics detail pages. It inflates a shared layout holding a list and a
 * graph pager and keeps the root view for the lookup helpers. onResume calls the subclass's
 * updateScreen, which fills the list and, where showGraphs allows, the pager.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.fragments.RejsekortFragment;

public abstract class StatsDetailFragment extends RejsekortFragment {

	private static final String TAG = "StatsDetailFragment";

	/**
	 * Set in onCreateView, and both getters read it, so they work only after the view is created.
	 */
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_stats_details, container, false);
		return mRootView;
	}

	public abstract void updateScreen();

	public ListView getListViewStatistics() {
		return (ListView) mRootView.findViewById(R.id.listViewStatistics);
	}

	public ViewPager getViewPager(){
		return (ViewPager) mRootView.findViewById(R.id.statGraphPager);
	}

	/**
	 * Build.VERSION.SDK is a string, so it is parsed before comparing. Graphs are enabled from API
	 * level 14 upward.
	 */
	protected boolean showGraphs() {
		String osVersion = Build.VERSION.SDK;
		return Integer.parseInt(osVersion) >= 14;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");

		// updateScreen reads the active card, so it is skipped while the fragment is detached or
		// no card is active.
		if (isAdded() && getRejsekortActivity() != null && getRejsekortActivity().getActiveCard() != null) {
			updateScreen();
		}
		super.onResume();
	}

	/**
	 * A title "Per day" with detail "minutes" gives "Per day (minutes)".
	 */
	protected String getLabelForCharts(int titleResId, int detailResId) {
		return getString(titleResId) + " (" + getString(detailResId) + ")";
	}
}
