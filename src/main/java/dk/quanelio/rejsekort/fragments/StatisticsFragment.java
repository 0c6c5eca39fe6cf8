/*
 * Shows the card statistics as swipeable pages. onCreateView either shows a no-activity message
 * and hides the pager, or fills the pager with four pages (expenses, time, travels, reloads)
 * through a FragmentArrayPageAdapter on the child fragment manager. A tab host can also be built
 * whose tab changes move the pager to the same index; its tabs hold only empty views. Static
 * helpers strip a date to midnight, count calendar days between two dates and name a weekday.
 */
package dk.quanelio.rejsekort.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import dk.quanelio.rejsekort.FragmentArrayPageAdapter;
import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.fragments.stats.ExpensesFragment;
import dk.quanelio.rejsekort.fragments.stats.ReloadsFragment;
import dk.quanelio.rejsekort.fragments.stats.TimeFragment;
import dk.quanelio.rejsekort.fragments.stats.TravelsFragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticsFragment extends RejsekortFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {


    public static final double RELOAD_TRESHOLD = 25.0;
    public static final String TAG = "StatisticsFragment";

    /**
     * Tag strings identifying the four tabs in the tab host.
     */
    public static final String EXPENSES = "EXPENSES";
    private static final String RELOAD = "RELOAD";
    private static final String TIME = "TIME";
    private static final String TRAVELS = "TRAVELS";
    private static final int disable_ads_clicks = 10;

    private TabHost mTabHost;
    private ViewPager  mViewPager;
    private View mRootView;

    int clickCounter = 0;

    public StatisticsFragment() {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_stats, container, false);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);

        // The message shows only when the fragment is added, has an active card, and that card has
        // no latest server update date. With no active card at all the pages are still built.
        if( isAdded()==false
            || getRejsekortActivity().getActiveCard() == null
            || getRejsekortActivity().getActiveCard().getLatestServerUpdateAsDate() != null){
            mRootView.findViewById(R.id.textViewNoCardActivity).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.textViewNoCardActivity).setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
            return mRootView;
        }


        // Each pair holds a page fragment's class name and its title text, added in the order
        // expenses, time, travels, reloads.
        List<Pair<String,String>> fragments = new ArrayList<Pair<String,String>>();
        fragments.add(new Pair<String, String>(ExpensesFragment.class.getName(), getString(R.string.expenses)));
        fragments.add(new Pair<String, String>(TimeFragment.class.getName(),getString(R.string.time)));
        fragments.add(new Pair<String, String>(TravelsFragment.class.getName(),getString(R.string.travels)));
        fragments.add(new Pair<String, String>(ReloadsFragment.class.getName(),getString(R.string.reload)));

        mViewPager.setVisibility(View.VISIBLE);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        mViewPager.setAdapter(new FragmentArrayPageAdapter(getChildFragmentManager(), fragments, getActivity()));
        mViewPager.setOnPageChangeListener(this);
        return mRootView;
    }

    private void initialiseTabHost() {
       
        mTabHost = (TabHost)mRootView.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // The width is only logged.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        Log.d(TAG, "Current width of "+width);
        String tabText = getActivity().getString(R.string.expenses_short);
        AddTab(getActivity(), mTabHost, mTabHost.newTabSpec(StatisticsFragment.EXPENSES).setIndicator(tabText));

        tabText = getActivity().getString(R.string.time);
        AddTab(getActivity(), mTabHost, mTabHost.newTabSpec(StatisticsFragment.TIME).setIndicator(tabText));

        tabText = getActivity().getString(R.string.travels);
        AddTab(getActivity(), mTabHost, mTabHost.newTabSpec(StatisticsFragment.TRAVELS).setIndicator(tabText));

        tabText = getActivity().getString(R.string.reload);
        AddTab(getActivity(), mTabHost, mTabHost.newTabSpec(StatisticsFragment.RELOAD).setIndicator(tabText));


        mTabHost.setOnTabChangedListener(this);
    }
 
    /**
     * Each tab gets a blank placeholder view. The visible content comes from the pager, which
     * onTabChanged keeps in step with the selected tab.
     */
    private static void AddTab(Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {

        tabSpec.setContent(new MyTabFactory(activity));
        tabHost.addTab(tabSpec);



    }

    public static class MyTabFactory implements TabHost.TabContentFactory {
   

		private final Context mContext;
   


		public MyTabFactory(Context context) {
            mContext = context;
            
        }

 
        /**
         * Returns a fresh empty view with no minimum size, so the tab host contributes only its
         * tab strip.
         */
        @Override
        public View createTabContent(String tag) {
                 View v = new View(mContext);
                 v.setMinimumWidth(0);

                 v.setMinimumHeight(0);

                 return v;
 
        }
 
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG,"Current item "+mViewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}


    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used directly as the page index, so the tab order (expenses, time,
        // travels, reload) must match the order of the pager list.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());

    }

    /**
     * Uses the default time zone. For example, a time of 14:35 on some day becomes 00:00:00.000 of
     * that same day.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);

        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Counts by stepping the start's midnight forward one day until it is no longer before the
     * end's midnight. So 23:00 one day to 01:00 the next gives 1, the same day gives 0, and a
     * start after the end also gives 0.
     */
    public static long daysBetween(Date date0, Date date1){
        Calendar beginCal = getDatePart(date0);
        Calendar endCal = getDatePart(date1);
        long numberOfDays=0;
        while(beginCal.before(endCal)){
            beginCal.add(Calendar.DAY_OF_MONTH, 1);
            numberOfDays++;
        }

        return numberOfDays;

    }

    /**
     * getWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7) with an empty entry at 0. So
     * day 0 gives Sunday and day 6 gives Saturday, and day must stay within 0 to 6.
     */
    public static String getWeekdayname(int day){
        return new DateFormatSymbols().getWeekdays()[day+1];
    }


}
