/*
 * Lets the user look up a stop by name and returns the chosen stop to the activity that started
 * it. Each text change queries LocationsDb with the typed text plus a trailing "*" and the
 * stations-only flag, then swaps the new cursor into the adapter. Rows show the stop name and,
 * when the caller passed location access and a fix exists, the distance from that fix. A row click
 * returns id, name and coordinates with RESULT_OK; the home button returns RESULT_CANCELED. The
 * fix is read before the prefilled text is set, so the first search can already show distances.
 */
package dk.quanelio.rejsekort.activities

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.adapters.CursorRecyclerViewAdapter
import dk.quanelio.rejsekort.database.LocationsDb
import dk.quanelio.rejsekort.fragments.OverviewFragment

class SearchStopActivity : BaseRejsekortActivity() {
    private lateinit var mStationSearchList: RecyclerView
    private lateinit var mSearchText: EditText
    private lateinit var mAdapter: SearchListCursorAdapter
    private var lastKnownLocation: Location? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this runs ahead of
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.choose_stop)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setSubtitle(getString(R.string.search_station_stop))

        mSearchText = findViewById<EditText>(R.id.searchText)
        mStationSearchList = findViewById<RecyclerView>(R.id.stationSearchList)

        // The adapter starts with no cursor; rows appear only once a search calls changeCursor.
        mAdapter = SearchListCursorAdapter(this, null)
        mAdapter.onItemClickListener = OnItemClickListener { stationStop ->
            val intent = Intent().apply {
                putExtra(SELECTED_STOPID, stationStop.stopId)
                putExtra(SELECTED_STOPNAME, stationStop.stopName)
                putExtra(SELECTED_STOP_LATITUDE, stationStop.latitude)
                putExtra(SELECTED_STOP_LONGITUDE, stationStop.longitude)
            }
            setResult(RESULT_OK, intent)
            finish()
        }

        mStationSearchList.adapter = mAdapter
        mStationSearchList.itemAnimator = DefaultItemAnimator()
        val manager = LinearLayoutManager(this)
        mStationSearchList.layoutManager = manager

        mSearchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Runs the query synchronously on every edit, e.g. "Nør" becomes the pattern "Nør*",
            // filtered by the current checkbox state.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val result = LocationsDb.getInstance(this@SearchStopActivity)
                    .searchLocations("$s*", getShowOnlyStations())
                mAdapter.changeCursor(result)
            }
        })
        if (accessToLocation) {
            // The newest fix among the providers this app may read.
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lastKnownLocation = locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }
        // Setting the text fires onTextChanged, which runs the first search; selecting all lets
        // the first keystroke replace the prefilled name.
        mSearchText.setText(intent.getStringExtra(SELECTED_STOPNAME))
        mSearchText.selectAll()

        val includeOnlyTrains = findViewById<CheckBox>(R.id.checkBoxOnlyStations)
        includeOnlyTrains.setOnCheckedChangeListener { _, showOnlyStationsFromCb ->
            this@SearchStopActivity.showOnlyStationsFromPrefs = showOnlyStationsFromCb
            mAdapter.changeCursor(LocationsDb.getInstance(this@SearchStopActivity)
                .searchLocations("${mSearchText.text}*", showOnlyStationsFromCb))
        }
        // This is set after the listener is attached, so it writes the stored preference back
        // unchanged and, when the preference is on, searches again with only stations.
        includeOnlyTrains.isChecked = showOnlyStationsFromPrefs
    }

    inner class SearchListCursorAdapter(context: Context, cursor: Cursor?) :
        CursorRecyclerViewAdapter<SearchListViewHolder>(context, cursor) {

        /**
         * Expects the cursor columns in this order: stop id, name, latitude, longitude, with
         * coordinates stored as text.
         */
        override fun onBindViewHolder(viewHolder: SearchListViewHolder?, cursor: Cursor?) {
            if (cursor == null) return

            val stopId = cursor.getInt(0)
            val stopName = cursor.getString(1)
            val latitude = cursor.getString(2)
            val longitude = cursor.getString(3)
            if (viewHolder == null) return
            viewHolder.mStopName.text = stopName
            viewHolder.mStopId = stopId
            // The listener is replaced on each bind, so a recycled holder always reports the stop
            // it currently shows.
            viewHolder.itemView.setOnClickListener {
                Log.i(TAG, "Click on a row! ${viewHolder.mStopName.text}")
                onItemClickListener?.onClick?.invoke(
                    StationStop(stopId, stopName, latitude, longitude)
                )
            }
            val stationLocation = Location("")
            // The text is parsed as Float before widening, so the coordinates keep only float
            // precision, and non-numeric text throws NumberFormatException.
            stationLocation.latitude = latitude.toFloat().toDouble()
            stationLocation.longitude = longitude.toFloat().toDouble()

            if (accessToLocation && lastKnownLocation != null) {
                // distanceTo gives metres; dividing by 1000 turns, e.g., 2345 m into 2.345 before
                // formatting as kilometres.
                val distance = lastKnownLocation!!.distanceTo(stationLocation)
                viewHolder.mDistance.text = mContext.getString(
                    R.string.around_from_here,
                    OverviewFragment.numberFormat.format(distance.toDouble() / 1000)
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchListViewHolder {
            // The built-in two-line layout supplies text1 and text2, which the view holder looks
            // up by id.
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return SearchListViewHolder(view)
        }

        /**
         * Assigned by the activity after construction; while null, a row click is only logged.
         */
        var onItemClickListener: OnItemClickListener? = null

    }

    /**
     * Wraps the click callback so the adapter can hold it as a nullable field.
     */
    class OnItemClickListener(val onClick: (StationStop) -> Unit)

    class SearchListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mStopName: TextView = itemView.findViewById(android.R.id.text1)
        var mDistance: TextView = itemView.findViewById(android.R.id.text2)
        var mStopId: Int? = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED)
            finish()
            return true
        }
        // Returning false lets the framework handle any other menu item.
        return false
    }

    private fun getShowOnlyStations(): Boolean {
        // Falls back to false when the layout has no checkbox.
        if (findViewById<View>(R.id.checkBoxOnlyStations) == null) {
            return false
        } else {
            val checkBox = findViewById<View>(R.id.checkBoxOnlyStations) as CheckBox
            return checkBox.isChecked
        }
    }

    private val accessToLocation: Boolean
        get() {
            val extras = intent.extras
            return extras!!.getBoolean(ACCESS_TO_LOCATION, false)
        }

    /**
     * These keys name the extras returned to the caller; SELECTED_STOPNAME is also read from the
     * incoming intent to prefill the search box.
     */
    companion object {
        const val TAG = "SearchStopActivity"
        const val SELECTED_STOPID = "selected_stopid"
        const val SELECTED_STOPNAME = "selected_stopname"
        const val SELECTED_STOP_LATITUDE = "selected_stop_latitude"
        const val SELECTED_STOP_LONGITUDE = "selected_stop_longitude"

        const val ACCESS_TO_LOCATION = "access_to_location"

    }

    /**
     * Coordinates stay as the strings read from the cursor and are returned as string extras.
     */
    class StationStop(
        val stopId:Int, val stopName: String, val latitude: String, val longitude:String)
}
