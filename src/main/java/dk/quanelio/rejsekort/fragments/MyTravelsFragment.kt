/*
 * Shows the active card's activity history as a list with one header per day and the day's detail
 * rows beneath it. On resume, updateScreen schedules a LoadHistoryAsyncTask half a second later.
 * That task fills its header and detail caches from RejsekortStorage in the background, then
 * installs a SectionedRecyclerViewAdapter that reads the same caches on the UI thread. The filter
 * menu items decide which activity types every query includes. The fetch-full-log item asks
 * RejsekortService for the whole history and forces a reload when it finishes. alreadyUpdated
 * stops a plain resume from reloading once a load has completed.
 */
package dk.quanelio.rejsekort.fragments

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.RemoteConfig
import dk.quanelio.rejsekort.database.ActivityHistoryItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.services.RejsekortService
import dk.quanelio.rejsekort.views.SectionedRecyclerViewAdapter

import java.util.ArrayList
import java.util.Date
import java.util.EnumSet
import java.util.HashMap

import org.raldelio.mpp.mobile.serverlib.HistoryPeriod

class MyTravelsFragment : RejsekortFragment() {
    companion object {
        private val TAG = MyTravelsFragment::class.java.simpleName

        /**
         * Upper-cases only the first character and keeps the rest as it is, so "monday" becomes
         * "Monday". A null or empty input gives an empty string.
         */
        fun toInitCap(text: String?): String {
            if (text != null && text.isNotEmpty()) {
                val c = text.toCharArray()
                c[0] = Character.toUpperCase(c[0])
                return String(c)
            }
            return ""
        }
    }

    /**
     * Set to true only in onPostExecute. updateScreen(false) does nothing once it is true, so only
     * filter changes and a finished full-log fetch reload after the first successful load.
     */
    private var alreadyUpdated: Boolean = false
    private var historyView: RecyclerView? = null
    private var noCardActivity: TextView? = null
    private var progressHistoryLoad: ProgressBar? = null
    private var progressHistoryLoadLayout: LinearLayout? = null
    /**
     * Used by getHeaderRows. getDetailRows fetches its own instance through getInstance at call
     * time.
     */
    internal val storage = RejsekortStorage.getInstance(activity)

    /**
     * These stay null until onCreateOptionsMenu finds them, and selectedActivities treats null as
     * selected.
     */
    private var showReloadsMenuItem: MenuItem? = null
    private var showMessagesMenuItem: MenuItem? = null
    private var showTravelsMenuItem: MenuItem? = null
    private var fetchFullLogMenuItem: MenuItem? = null

    /**
     * Built afresh on each access, so every query sees the current check state. A type is included
     * when its menu item is checked, or when the item has not been found yet. Before the menu
     * exists, all three types are therefore queried. With the menu shown and only travels checked,
     * the result is {TRAVEL}.
     */
    private val selectedActivities: EnumSet<ActivityHistoryItem.ActivityType>
        get() {
            val activities: EnumSet<ActivityHistoryItem.ActivityType> = EnumSet.noneOf(ActivityHistoryItem.ActivityType::class.java)
            if (showReloadsMenuItem != null) {
                if (showReloadsMenuItem!!.isChecked) {
                    activities.add(ActivityHistoryItem.ActivityType.RELOAD)
                }
            } else {
                activities.add(ActivityHistoryItem.ActivityType.RELOAD)
            }

            if (showMessagesMenuItem != null) {
                if (showMessagesMenuItem!!.isChecked) {
                    activities.add(ActivityHistoryItem.ActivityType.MESSAGE)
                }
            } else {
                activities.add(ActivityHistoryItem.ActivityType.MESSAGE)
            }

            if (showTravelsMenuItem != null) {
                if (showTravelsMenuItem!!.isChecked) {
                    activities.add(ActivityHistoryItem.ActivityType.TRAVEL)
                }
            } else {
                activities.add(ActivityHistoryItem.ActivityType.TRAVEL)
            }

            return activities
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which is what fills the filter
     * menu item fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_history, container, false)

        historyView = rootView.findViewById<View>(R.id.listViewMyTravels) as RecyclerView
        historyView!!.itemAnimator = DefaultItemAnimator()

        val mLayoutManager = LinearLayoutManager(activity)
        historyView!!.layoutManager = mLayoutManager

        setHasOptionsMenu(true)
        progressHistoryLoad = rootView.findViewById<View>(R.id.progressHistoryLoad) as ProgressBar
        progressHistoryLoadLayout = rootView.findViewById<View>(R.id.progressHistoryLoadLayout) as LinearLayout
        noCardActivity = rootView.findViewById<View>(R.id.textViewNoCardActivity) as TextView
        return rootView
    }

    /**
     * The header flag decides which views are looked up. The other group of fields stays null,
     * which is why the binding code reaches them only through safe calls.
     */
    private inner class HistoryViewHolder(itemView: View, header: Boolean) : RecyclerView.ViewHolder(itemView) {
        var mHeader: TextView? = null
        var mStartTime: TextView? = null
        var mStartPlace: TextView? = null
        var mEndTime: TextView? = null
        var mEndPlace: TextView? = null
        var mPrice: TextView? = null

        init {
            if (header) {
                mHeader = itemView.findViewById<View>(R.id.textviewListHistoryDayHeader) as TextView
            } else {
                mStartTime = itemView.findViewById<View>(R.id.textViewActivityCheckInTime) as TextView
                mStartPlace = itemView.findViewById<View>(R.id.textViewActivityCheckIn) as TextView
                mEndTime = itemView.findViewById<View>(R.id.textViewActivityCheckOutTime) as TextView
                mEndPlace = itemView.findViewById<View>(R.id.textViewActivityCheckOut) as TextView
                mPrice = itemView.findViewById<View>(R.id.textViewActivityPrice) as TextView
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume ")
        updateScreen(false)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Needs the fragment to be attached and a card to be active. The delayed block reads
     * activeCard again, so if the card is gone after the 500 ms delay, no task is started.
     */
    private fun updateScreen(force: Boolean) {
        if (!alreadyUpdated || force) {
            Log.i(TAG, "Updating travels history...")
            if (isAdded) {
                if (rejsekortActivity != null && rejsekortActivity!!.activeCard != null) {
                    Handler().postDelayed(
                        {
                            val activeCard = rejsekortActivity?.activeCard
                            if (activeCard != null) LoadHistoryAsyncTask().execute(activeCard.getId())
                        },
                        500
                    )
                }
            }
        }
    }

    /**
     * A new task is created for each load, so a forced reload starts with empty caches. The
     * adapter it installs keeps reading this task's caches.
     */
    private inner class LoadHistoryAsyncTask : AsyncTask<Long, Void, Void>() {
        private var adapter: RecyclerView.Adapter<HistoryViewHolder>? = null
        /**
         * Filled lazily by getHeaderRows. A section index is a position in this list.
         */
        private val mHeaderRows = ArrayList<HeaderRow>()
        /**
         * Keyed by section index. Only lists that were actually built are stored here, so the
         * early empty returns in getDetailRows are retried on the next call.
         */
        private val detailRowsCache = HashMap<Int, List<DetailRow>>()

        /**
         * Queries only while the list is empty. If no card is active, it returns the empty list
         * and will query again on the next call.
         */
        internal fun getHeaderRows(): List<HeaderRow> {
            if (mHeaderRows.isEmpty()) {
                if (rejsekortActivity?.activeCard != null) {
                    val cursor = storage.getActivityHistoryHeaders(
                        rejsekortActivity?.activeCard!!.id,
                        selectedActivities
                    )
                    cursor.use { cursor ->
                        while (cursor.moveToNext()) {
                            val row = HeaderRow()
                            row.sum = cursor.getInt(cursor.getColumnIndexOrThrow("amount"))
                            val startDateInt = cursor.getInt(cursor.getColumnIndexOrThrow("startdate"))
                            // Rows whose start date is zero or negative are dropped. Stored values
                            // are seconds, so 86400 becomes Date(86400000).
                            if (startDateInt > 0) {
                                row.date = Date(startDateInt*1000L)
                                mHeaderRows.add(row)
                            }
                        }
                    }

                    rejsekortActivity?.reloadCardsFromDb()
                    val fetchedFullLog = rejsekortActivity?.activeCard?.fulllogFetched
                    // Anything other than "Y", null included, appends a single advice section
                    // after all day sections. The list then is never empty, so the "no activity"
                    // text appears only when the full log is already marked fetched.
                    if ("Y" != fetchedFullLog) {
                        val message = HeaderRow()
                        message.fullLogAdvice = true
                        mHeaderRows.add(message)
                    }
                }
            }

            return mHeaderRows
        }

        /**
         * Runs on the UI thread before the background work: the list is hidden and the progress
         * layout shown until onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressHistoryLoadLayout!!.visibility = View.VISIBLE
            historyView!!.visibility = View.GONE
        }

        /**
         * Warms both caches off the UI thread so that the adapter's later count and bind calls are
         * served from memory.
         */
        override fun doInBackground(vararg params: Long?): Void? {
            val numberOfRows = getHeaderRows().size

            for (i in 0 until numberOfRows) {
                getDetailRows(i)
            }

            return null
        }

        /**
         * Visibility depends on whether any section exists, advice row included. A fresh adapter
         * bound to this task's caches then replaces the previous one.
         */
        override fun onPostExecute(aVoid: Void?) {
            progressHistoryLoadLayout!!.visibility = View.GONE
            if (getHeaderRows().isEmpty()) {
                noCardActivity!!.visibility = View.VISIBLE
            } else {
                historyView!!.visibility = View.VISIBLE
                noCardActivity!!.visibility = View.GONE
            }

            setAdapter()
            historyView!!.adapter = adapter
            adapter!!.notifyDataSetChanged()
            alreadyUpdated = true
        }

        /**
         * Returns the cached list for a section when there is one. Otherwise it builds the list
         * from storage, or builds a single placeholder for the advice section, and caches it.
         */
        internal fun getDetailRows(section: Int): List<DetailRow> {
            if (rejsekortActivity == null) {
                return emptyList()
            }
            if (detailRowsCache.containsKey(section)) {
                return detailRowsCache[section] ?: listOf()
            }
            val storage = RejsekortStorage.getInstance(activity)
            val rowCache = ArrayList<DetailRow>()
            val headerRow = getHeaderRows()[section]
            // Day sections query storage by the header's date. The advice section gets one row
            // whose only text is startPlace, so its time and price fields stay blank.
            if (!headerRow.fullLogAdvice) {
                if (!isAdded) {
                    return emptyList()
                }
                if (rejsekortActivity?.activeCard == null) {
                    return emptyList()
                }

                val cursor = storage.getActivityHistoryItemsForDay(
                    headerRow.date,
                    rejsekortActivity?.activeCard!!.id,
                    selectedActivities
                )
                cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        val detailRow = DetailRow()
                        detailRow.price = cursor.getInt(cursor.getColumnIndexOrThrow("price"))

                        detailRow.startPlace = cursor.getString(cursor.getColumnIndexOrThrow("startplace"))
                        // Non-positive timestamps become null and show as empty time text.
                        detailRow.startDate = cursor.getInt(cursor.getColumnIndexOrThrow("startdate")).toDateFromInt()
                        detailRow.endPlace = cursor.getString(cursor.getColumnIndexOrThrow("endplace"))
                        detailRow.endDate = cursor.getInt(cursor.getColumnIndexOrThrow("enddate")).toDateFromInt()
                        rowCache.add(detailRow)
                    }
                }
            } else {
                val detailRow = DetailRow()
                detailRow.startPlace = getString(R.string.fetch_full_log_detail_text)
                rowCache.add(detailRow)
            }

            Log.d(TAG, "Loaded " + rowCache.size + " detail rows for section " + headerRow)
            detailRowsCache[section] = rowCache

            return rowCache
        }

        /**
         * Converts seconds to a Date, so 60 becomes Date(60000). Zero or less gives null.
         */
        private fun Int.toDateFromInt(): Date? {
            if (this > 0) {
                return Date(this * 1000L)
            }

            return null
        }

        private fun setAdapter() {
            adapter =
                object : SectionedRecyclerViewAdapter<HistoryViewHolder>() {
                    // A view type of -2 inflates the day-header layout and builds a header holder.
                    // Any other type gets the detail layout.
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
                        // -2 is the header view type
                        val itemView = LayoutInflater.from(
                            rejsekortActivity
                        ).inflate(
                            if (viewType == -2)
                                R.layout.list_group_history
                            else
                                R.layout.list_history, parent, false)

                        return HistoryViewHolder(
                            itemView,
                            viewType == -2
                        )
                    }

                    // Section and item counts come from the same cached lists, so they match the
                    // rows bound below.
                    override fun getSectionCount(): Int {
                        return getHeaderRows().size
                    }

                    override fun getItemCount(section: Int): Int {
                        return getDetailRows(section).size
                    }

                    // The advice section shows a fixed string. Day sections show the date
                    // formatted with OverviewFragment.DATE_FORMAT, with its first letter
                    // capitalised.
                    override fun onBindHeaderViewHolder(holder: HistoryViewHolder, section: Int) {
                        val headerRow = getHeaderRows()[section]
                        if (headerRow.fullLogAdvice) {
                            holder.mHeader?.setText(R.string.history_not_complete)
                        } else {
                            holder.mHeader?.setText(
                                toInitCap(
                                    OverviewFragment.DATE_FORMAT.format(headerRow.date) ?: "No date"
                                )
                            )
                        }
                    }

                    override fun onBindViewHolder(
                        holder: HistoryViewHolder,
                        section: Int,
                        relativePosition: Int,
                        absolutePosition: Int
                    ) {
                        val detailRow = getDetailRows(section)[relativePosition]
                        holder.mStartPlace?.setText(detailRow.startPlace)
                        holder.mStartTime?.setText((detailRow.startDate?.let { OverviewFragment.TIME_FORMAT.format(it) }) ?: "")

                        holder.mEndPlace?.setText(detailRow.endPlace)
                        holder.mEndTime?.setText((detailRow.endDate?.let { OverviewFragment.TIME_FORMAT.format(it) }) ?: "")

                        // Price is divided by 100 before formatting, so 1250 is passed to
                        // numberFormat as 12.5 and followed by " kr". A null price shows as empty
                        // text.
                        holder.mPrice?.setText((detailRow.price?.let { "${OverviewFragment.numberFormat.format(detailRow.price!! / 100.0)} kr" }) ?: "")
                    }
                }
        }
    }

    /**
     * fullLogAdvice marks the synthetic row that getHeaderRows appends when the full log has not
     * been fetched. Such a row has no date or sum.
     */
    private inner class HeaderRow {
        var date: Date? = null
        var sum : Int? = null
        var fullLogAdvice : Boolean = false

        override fun toString(): String {
            return "HeaderRow{" +
                    "date=" + date +
                    ", sum=" + sum +
                    ", fullLogAdvice=" + fullLogAdvice +
                    '}'
        }
    }

    /**
     * All fields are nullable. The binding code shows empty text for any time or price that is
     * null.
     */
    private inner class DetailRow {
        var startPlace: String? = null
        var endPlace: String? = null
        var startDate: Date? = null
        var endDate: Date? = null
        var price: Int? = null
    }

    /**
     * Keeps references to the filter items so that selectedActivities can read their check state
     * on later loads.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        inflater.inflate(R.menu.cardhistory_menu, menu)
        showMessagesMenuItem = menu.findItem(R.id.filter_messages)
        showReloadsMenuItem = menu.findItem(R.id.filter_reload)
        showTravelsMenuItem = menu.findItem(R.id.filter_travels)
        fetchFullLogMenuItem = menu.findItem(R.id.fetch_full_log)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Each filter item flips its own check state and then forces a reload, which requeries with
     * the new selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filter_reload -> {
                showReloadsMenuItem!!.isChecked = !showReloadsMenuItem!!.isChecked
                updateScreen(true)
                return true
            }

            R.id.filter_messages -> {
                showMessagesMenuItem!!.isChecked = !showMessagesMenuItem!!.isChecked
                updateScreen(true)
                return true
            }

            R.id.filter_travels -> {
                showTravelsMenuItem!!.isChecked = !showTravelsMenuItem!!.isChecked
                updateScreen(true)
                return true
            }

            // Opens a horizontal dialog starting at 1. progressUpdated later sets the maximum to
            // 10 and shows the current history step, or 1 when the step is null.
            R.id.fetch_full_log -> {
                val progress = ProgressDialog(activity)
                progress.isIndeterminate = false
                progress.progress = 1
                progress.setTitle(R.string.fetching_full_log_from_server)
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                progress.show()

                val progressUpdater = object : RejsekortService.RejsekortInfoUpdatedListener {
                    // Closes the dialog before showing the remote-config dialog saying updates are
                    // disabled.
                    override fun updatesDisable() {
                        progress.dismiss()
                        RemoteConfig(context!!).showServerUpdatesDisabledDialog()
                    }

                    override fun errorRaised(error: String, exception: Exception?) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG)
                            .show()
                    }

                    override fun progressUpdated(
                        state: RejsekortService.RejsekortInfoUpdatedListener.ProgressState,
                        currentCard: Int?,
                        numberOfCards: Int?,
                        currentHistoryStep: Int?
                    ) {
                        progress.max = 10
                        progress.progress = currentHistoryStep ?: 1
                    }

                    override fun progressTextUpdate(progressText: String) {
                    }

                    override fun updatingAccountName(accountName: String) {
                    }

                    override fun missingLoginInformation() {
                    }

                    // The dialog may already have been closed by updatesDisable, hence the
                    // isShowing check. It then forces a reload so that the fetched history is
                    // shown.
                    override fun finishedAllAccounts() {
                        if (progress.isShowing) {
                            progress.dismiss()
                        }
                        updateScreen(true)
                    }
                }
                RejsekortService.RejsekortData(
                    progressUpdater,
                    false,
                    context!!,
                    false,
                    null,
                    null,
                    {}
                )
                // Requests HistoryPeriod.All for the active card's account name. Completion
                // arrives through progressUpdater.finishedAllAccounts.
                RejsekortService.updateRejsekortInfo(
                    progressUpdater,
                    false,
                    HistoryPeriod.All,
                    rejsekortActivity?.activeCard?.accountName,
                    null,
                    context!!,
                    {}
                )
                return true
            }

            else -> return false
        }
    }
}
