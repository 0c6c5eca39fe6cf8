/*
 * Supplies pages for a FragmentStatePagerAdapter from a list of fragment class names, each paired
 * with an optional title. Either constructor fills that list, and the pager then calls getCount,
 * getItem and getPageTitle by position.
 */
package dk.quanelio.rejsekort;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentArrayPageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "FragmentArrayPageAdapter";

    private Context context;
    /**
     * first is a fragment class name and second a page title; an empty title means the class name
     * is shown as the title.
     */
    private List<Pair<String, String>> childs;

    public FragmentArrayPageAdapter(FragmentManager fm, List<Pair<String, String>> childs, Context context) {

        super(fm);
        this.childs = childs;
        this.context = context;

    }

    /**
     * Pairs each plain class name with an empty title, so getPageTitle falls back to the class
     * name for every page.
     */
    public FragmentArrayPageAdapter(FragmentManager fm, ArrayList<String> childs, Context context) {
        super(fm);
        this.context = context;

        this.childs = new ArrayList<>();
        for (String className : childs) {
            this.childs.add(new Pair<>(className, ""));
        }

    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem " + position);
        // Builds a new fragment from the stored class name each time the pager asks for this
        // position.
        return Fragment.instantiate(context, childs.get(position).first);

    }

    @Override
    public int getCount() { return childs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: ("com.x.AFragment", "") titles the page "com.x.AFragment", while
        // ("com.x.AFragment", "Trips") titles it "Trips".
        if ("".equals(childs.get(position).second)) {
            return childs.get(position).first;
        } else {
            return childs.get(position).second;
        }

    }
}
