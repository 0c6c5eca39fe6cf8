/*
 * Turns a list of Travel records into list rows built from the list_history layout. The ListView
 * calls getView once per row, and getView reads the Travel at that position from the same list
 * handed to the superclass. It fills the check-in name into the row, then fills the check-out
 * name, price and both times only when their values are present. The small lookup helpers find
 * each TextView by id inside the row passed to them.
 */
package dk.quanelio.rejsekort.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.util.List;

import org.raldelio.mpp.mobile.serverlib.TravelCardData.TravelCard.Travel;

/**
 * This is a ListView Adapter for the list of travels.
 */
public class HistoryAdapter extends ArrayAdapter<Travel> {

    private static final String TAG = HistoryAdapter.class.getSimpleName();
    /**
     * The same list given to super, so a position from getView indexes the Travel that
     * ArrayAdapter counts for that row.
     */
    private final List<Travel> travels;

    public HistoryAdapter(final Activity context, final List<Travel> list) {
        super(context, R.layout.list_history, list);
        this.travels = list;

        Log.d(TAG, "Number of rows in history list: " + list.size());
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {

        Log.d(TAG, "Getting data for history list row pos: "+position);

        // The cast holds because the constructor only accepts an Activity as context.
        final Activity context = (Activity) getContext();
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it, since the ListView attaches the returned view itself.
        final View rowView= context.getLayoutInflater().inflate(R.layout.list_history, parent, false);

        final Travel travel = travels.get(position);
        getTextViewCheckIn(rowView).setText(travel.getStartPlace().getName());
        // Fields whose value is missing are left untouched and keep the text the inflated layout
        // starts with.
        if (travel.getEndPlace() != null) {
            getTextViewCheckOut(rowView).setText(travel.getEndPlace().getName());
        }

        if (travel.getPrice() != null) {
            // The price is formatted with the number format shared through OverviewFragment, with
            // " kr." appended.
            getTextViewLatestPrice(rowView).setText(OverviewFragment.Companion.getNumberFormat().format(travel.getPrice())+" kr.");
        }

        if (travel.getStartPlace() != null && travel.getStartPlace().getDate() != null) {
            getTextViewCheckInTime(rowView).setText(OverviewFragment.Companion.getDATE_TIME_FORMAT().format(travel.getStartPlace().getDate()));
        }

        if (travel.getEndPlace() != null && travel.getEndPlace().getDate() != null) {
            getTextViewCheckOutTime(rowView).setText(OverviewFragment.Companion.getDATE_TIME_FORMAT().format(travel.getEndPlace().getDate()));
        }

        return rowView;
    }


    /*
     * Methods for easy element access
     */

    public TextView getTextViewCheckOut(final View view) {
        // findViewById searches only within the given row view, so each row gets its own TextView.
        return (TextView) view.findViewById(R.id.textViewActivityCheckOut);
    }


    public TextView getTextViewCheckOutTime(final View view) {
        return (TextView) view.findViewById(R.id.textViewActivityCheckOutTime);
    }


    public TextView getTextViewCheckIn(final View view) {
        return (TextView) view.findViewById(R.id.textViewActivityCheckIn);
    }


    public TextView getTextViewCheckInTime(final View view) {
        return (TextView) view.findViewById(R.id.textViewActivityCheckInTime);
    }


    public TextView getTextViewLatestPrice(final View view) {
        return (TextView) view.findViewById(R.id.textViewActivityPrice);
    }

}
