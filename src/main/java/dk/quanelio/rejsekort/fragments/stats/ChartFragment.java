/*
 * Base class for the chart pages. Every subclass inflates the same layout, which holds pie, line
 * and bar graph views. On each resume, if the activity has an active card, addChart receives the
 * root view, picks a graph through the getters and makes it visible.
 */
package dk.quanelio.rejsekort.fragments.stats;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.PieGraph;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.fragments.RejsekortFragment;

/**
 * The fragment that draws the charts.
 */
public abstract class ChartFragment extends RejsekortFragment{

    private static final String TAG = "ChartFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats_graph, container, false);

        return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
        Log.d(TAG, "onResume");
        // Stopping here before addChart lets subclasses call getActiveCard().getId() without their
        // own null check.
        if(getRejsekortActivity()==null || getRejsekortActivity().getActiveCard()==null)
            return;
		addChart(getView());
	}
	
	abstract void addChart(View rootView);
	
	/**
	 * These getters look the graph up in the given root on each call rather than caching it.
	 */
	public PieGraph getPieGraph(View rootView){
		return (PieGraph) rootView.findViewById(R.id.pieGraph);
	}
	public LineGraph getLineGraph(View rootView){
		return (LineGraph) rootView.findViewById(R.id.lineGraph);
	}
	public BarGraph getBarGraph(View rootView){
		return (BarGraph) rootView.findViewById(R.id.barGraph);
	}
}
