/*
 * Lists the user's travel cards in a RecyclerView, optionally led by a traffic information card at
 * position 0 that a preference turns on or off. The adapter is built in onCreate and reads the
 * card list from the host activity. When the traffic card is shown, every card index is shifted by
 * one, and view type 0 is used for the traffic row and 1 for card rows. A local broadcast
 * receiver, registered between onStart and onStop, asks the bound traffic view holder to refetch
 * when the service reports finished accounts or missing login data. onPause records whether the
 * traffic card was visible, so onResume can choose between rebuilding the list and only refetching
 * the traffic info.
 */
package dk.quanelio.rejsekort.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.RejsekortActivity
import dk.quanelio.rejsekort.communication.DebugFetchTask
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.services.RejsekortService

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.raldelio.mpp.mobile.serverlib.addDays
import org.raldelio.mpp.mobile.serverlib.asUnixTime
import org.raldelio.mpp.mobile.serverlib.dateDiff
import org.raldelio.mpp.mobile.serverlib.toDate

class CardsFragment : RejsekortFragment() {
    /**
     * Found in onCreateView and set to GONE there and again in onResume; nothing in this class
     * makes it visible.
     */
    private var mFabAddCheckout: FloatingActionButton? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Created in onCreate, before any view exists, so onCreateView can attach it straight away and
     * stable ids can be enabled before it gets an observer.
     */
    private var mAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * Kept so onOptionsItemSelected can flip its checked state by hand and read it back into the
     * preference.
     */
    private var menuHideInactiveCards: MenuItem? = null
    // whether the traffic info card was shown when the fragment was last paused
    private var cachedShowTrafficInfoCard = false

    /**
     * Created on first access; context!! throws if the fragment is not attached at that moment.
     */
    val prefs by lazy {
        Prefs(context!!)
    }

    private val lock = Any()

    /**
     * Returned by getItemId for position 0 while the traffic card is shown.
     */
    private val trafficCardId = -1L
    /**
     * Shared holder slot: onBindViewHolder stores the bound traffic view holder here, and the
     * receiver and onResume refetch through it; lazy so it is built only once context and activity
     * exist.
     */
    private val trafficInfoView by lazy {
        TrafficInfoView(context!!, activity!!)
    }


    /**
     * Reacts only to the two progress actions below; every other action type is ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // refetch traffic info once the service has finished or lacks login information
            val bundle = intent!!.extras!!

            // A missing extras bundle or action string throws via !!, and valueOf throws
            // IllegalArgumentException for a name that is not a ProgressActionType constant.
            var actionName = bundle.getString(RejsekortService.Companion.ProgressAction)!!
            val actionType = RejsekortService.ProgressActionType.valueOf(actionName)

            when (actionType) {
                RejsekortService.ProgressActionType.MissingLoginInformation -> {
                    // The safe call makes this a no-op until a traffic row has been bound at least
                    // once.
                    trafficInfoView.trafficInfoViewHolder?.fetchTrafficInfo()

                }
                RejsekortService.ProgressActionType.FinishedAllAccounts -> {
                    trafficInfoView.trafficInfoViewHolder?.fetchTrafficInfo()
                }
                else -> {}

            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Only builds the adapter object; its callbacks read prefs and the activity later, when
        // the RecyclerView queries it after attach.
        setAdapter()


    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister in onStop, so progress broadcasts only reach the fragment
        // while it is started.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver,
            IntentFilter(RejsekortService.Companion.ProgressIntentFilter)
        )
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)

        super.onStop()
    }


    /**
     * Rebinds every row, including the traffic row, against whatever list the activity currently
     * holds.
     */
    fun refresh() {
        mAdapter?.notifyDataSetChanged()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_cards, container, false)


        mRecyclerView = rootView.findViewById<View>(R.id.cardlist) as RecyclerView
        val mLayoutManager = LinearLayoutManager(activity)


        // FloatingActionButton

        mFabAddCheckout = rootView.findViewById<View>(R.id.fabAddCheckokut) as FloatingActionButton
        mFabAddCheckout!!.visibility = View.GONE

        mRecyclerView!!.layoutManager = mLayoutManager
        mRecyclerView!!.adapter = mAdapter
        mRecyclerView!!.itemAnimator = DefaultItemAnimator()




        mRecyclerView!!.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The first child's top goes negative once the list scrolls down, for example -40
                // px, which disables the refresher; with no children it is treated as 0, so
                // refreshing stays enabled on an empty list.
                val topRowVerticalPosition = if (recyclerView.childCount == 0)
                    0
                else
                    recyclerView.getChildAt(0).top
                // enable swipe refresh only on top of the list
                (rejsekortActivity as RejsekortActivity).refresher?.isEnabled = topRowVerticalPosition >= 0
            }
        })
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // rebind or refetch the traffic info card if it is shown
        if (showTrafficInfoCard()) {
            // If the traffic card was hidden at pause but the preference is now on, the item count
            // grew by one, so the whole data set is notified; otherwise the row already exists and
            // only its content is refetched.
            if (!cachedShowTrafficInfoCard) {
                mAdapter?.notifyDataSetChanged()
            } else
                trafficInfoView.trafficInfoViewHolder?.fetchTrafficInfo()

        }
        mFabAddCheckout!!.visibility = View.GONE
    }

    override fun onPause() {
        // Read before super.onPause so onResume can compare the old visibility with the current
        // preference.
        cachedShowTrafficInfoCard = showTrafficInfoCard()
        super.onPause()
    }


    /**
     * True only for position 0 and only while the preference is on; every other position is a
     * travel card.
     */
    fun showTrafficCard(position: Int): Boolean {
        return showTrafficInfoCard() && position == 0
    }


    private fun setAdapter() {
        mAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // getItemCount treats a null list as zero cards, while onBindViewHolder and getItemId
            // unwrap it with !!.
            private fun getCards(): List<CarddataItem>? {
                return (rejsekortActivity!!).cards
            }

            override fun getItemViewType(position: Int): Int {
                // onCreateViewHolder relies on these two numbers to choose the layout and holder
                // class.
                return if (showTrafficCard(position)) 0 else 1
            }


            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(rejsekortActivity).inflate(if (viewType == 0) R.layout.traffic_card_item else R.layout.card_item, viewGroup, false)
                val vh: RecyclerView.ViewHolder
                if (viewType == 0) {

                    vh = TrafficInfoView.TrafficInfoViewHolder(v, rejsekortActivity as Activity)
                } else {
                    vh = CardViewHolder(v)
                }
                return vh
            }

            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                if (viewHolder is TrafficInfoView.TrafficInfoViewHolder) {
                    // A rebind replaces the previously stored holder, so refetch requests always
                    // go to the latest traffic row.
                    trafficInfoView.trafficInfoViewHolder = viewHolder


                    handleTrafficInfoCard(viewHolder)
                }
                if (viewHolder is CardViewHolder) {


                    // Converts the adapter position into a card index: with the traffic card
                    // shown, position 3 becomes cards[2]. The result is later passed to
                    // selectCard.
                    viewHolder.mPosition = position - if (showTrafficInfoCard()) 1 else 0
                    val cards = getCards()!!
                    val card = cards[viewHolder.mPosition]
                    viewHolder.mCardOwner.text = card.cardholder
                    viewHolder.mCardType.text = card.cardType




                    if (card.isSeasonPass) {
                        viewHolder.mLayoutSeasonpass.visibility = View.VISIBLE

                        // null when the card has no season pass end date, in which case the
                        // expiration text is not touched.
                        val daysToExpiration = daysToExpiration(card)
                        if (daysToExpiration != null)
                            if (daysToExpiration < 1)
                                viewHolder.mCardExpiration.text = getString(R.string.expired)
                            else
                                viewHolder.mCardExpiration.text = getString(R.string.seasondaysback, daysToExpiration)


                        // Green artwork for season passes; the balance branch below runs
                        // afterwards, so a season pass that also has a balance ends up with the
                        // blue image and a visible price button.
                        viewHolder.mImageCard.setImageResource(R.drawable.green_halfcircle_free)
                        viewHolder.mCardBlocked.visibility = View.INVISIBLE
                        viewHolder.mImageCard.clearColorFilter()
                        viewHolder.mCalculatePrice!!.visibility = View.INVISIBLE

                    } else {
                        viewHolder.mLayoutSeasonpass.visibility = View.GONE
                    }

                    if (card.balance != null) {
                        // Uses OverviewFragment's shared number format with a fixed " kr." suffix.
                        viewHolder.mCardBalance.text = OverviewFragment.numberFormat.format(card.getBalanceAsDouble()) + " kr."
                        viewHolder.mCardBalance.visibility = View.VISIBLE

                        viewHolder.mImageCard.setImageResource(R.drawable.blue_halfcircle_free)
                        viewHolder.mCardBlocked.visibility = View.INVISIBLE
                        viewHolder.mImageCard.clearColorFilter()
                        viewHolder.mCalculatePrice!!.visibility = View.VISIBLE
                        // Only season passes that also carry a balance get the fixed 100 x 190 dp
                        // image size.
                        if (card.isSeasonPass && context != null) {
                            val r = context!!.resources

                            val dpWidth = 100f
                            val dpHeight = 190f

                            // convert the size from dp to pixels
                            val density = r.displayMetrics.density
                            // Adding 0.5 before truncating rounds to the nearest pixel: at density
                            // 2.0, 100 * 2 + 0.5 = 200.5 becomes 200 px and 190 * 2 + 0.5 = 380.5
                            // becomes 380 px.
                            val px = (dpWidth * density + 0.5f).toInt()
                            val py = (dpHeight * density + 0.5f).toInt()
                            val lp = RelativeLayout.LayoutParams(px, py)
                            viewHolder.mImageCard.layoutParams = lp
                        }
                    } else {
                        viewHolder.mCardBalance.visibility = View.GONE
                    }
                    // Compared case-insensitively, so "y" also counts; inactive cards get a
                    // grayscale image through zero saturation, a visible blocked label and the
                    // balance text.
                    if ("Y".equals(card.inactiveCard, true)) {

                        viewHolder.mCardBlocked.visibility = View.VISIBLE
                        val matrix = ColorMatrix()
                        matrix.setSaturation(0f)

                        val filter = ColorMatrixColorFilter(matrix)
                        viewHolder.mImageCard.setColorFilter(filter)

                        viewHolder.mCardBlocked.visibility = View.VISIBLE

                        viewHolder.mCardBalance.text = OverviewFragment.numberFormat.format(card.getBalanceAsDouble()) + " kr."

                    }

                    if (Build.VERSION.SDK_INT >= 22) {
                        // position - 1 equals mPosition only while the traffic card occupies
                        // position 0; showCard sets the names again from mPosition before starting
                        // the transition.
                        viewHolder.mCardOwner.transitionName = "transowner" + (position - 1)
                        viewHolder.mCardType.transitionName = "transtype" + (position - 1)
                    }
                }
            }


            private fun handleTrafficInfoCard(viewHolder: TrafficInfoView.TrafficInfoViewHolder) {
                // The IO coroutine only starts a Main child, so all toolbar work runs on the main
                // thread; GlobalScope is not tied to the fragment's lifecycle.
                GlobalScope.launch(Dispatchers.IO) {

                    launch(Dispatchers.Main) {
                        val toolbar = viewHolder.toolbar
                        if (toolbar != null) {
                            // Cleared before inflating so repeated binds do not stack duplicate
                            // menu items on the same toolbar.
                            toolbar.menu.clear()
                            toolbar.title = getHeader()
                            toolbar.inflateMenu(R.menu.trafficcard_menu)
                            toolbar.setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    R.id.hide_card -> {
                                        // Turning the preference off and notifying removes the
                                        // row, because getItemCount drops the extra slot; the
                                        // Snackbar's cancel action sets it back and restores the
                                        // row.
                                        prefs.showTrafficInfoCard = false
                                        mAdapter?.notifyDataSetChanged()
                                        val snackBar = Snackbar.make(toolbar, toolbar.context.getString(R.string.traffic_changes_to_be_hidden), Snackbar.LENGTH_LONG)
                                        snackBar.setAction(toolbar.context.getString(android.R.string.cancel), object : View.OnClickListener {
                                            override fun onClick(view: View?) {
                                                prefs.showTrafficInfoCard = true
                                                mAdapter?.notifyDataSetChanged()
                                            }
                                        })
                                        snackBar.show()
                                    }
                                    // Each filter item stores a content mode, and show_all maps to
                                    // SHOW_URGENT_CURRENT; after any item, hide_card included, the
                                    // title is recomputed and the traffic info is refetched.
                                    R.id.show_current -> prefs.trafficInfoContent =
                                            Prefs.TrafficInfoContent.SHOW_ONLY_CURRENT
                                    R.id.show_all -> prefs.trafficInfoContent =
                                            Prefs.TrafficInfoContent.SHOW_URGENT_CURRENT
                                    R.id.show_urgent -> prefs.trafficInfoContent =
                                            Prefs.TrafficInfoContent.SHOW_ONLY_URGENT
                                    R.id.show_future -> prefs.trafficInfoContent =
                                            Prefs.TrafficInfoContent.SHOW_ONLY_FUTURE
                                }
                                toolbar.title = getHeader()
                                viewHolder.fetchTrafficInfo()
                                true
                            }
                        }
                        // Runs on every bind, whether or not the holder has a toolbar.
                        viewHolder.fetchTrafficInfo()
                    }
                }
            }

            private fun getHeader(): String {

                // The when expression has no else branch, so it must cover all four content modes.
                return when (prefs.trafficInfoContent) {
                    Prefs.TrafficInfoContent.SHOW_ONLY_CURRENT -> getString(R.string.actual_changes_from_DSB)
                    Prefs.TrafficInfoContent.SHOW_ONLY_FUTURE -> getString(R.string.future_changes_from_DSB)
                    Prefs.TrafficInfoContent.SHOW_URGENT_CURRENT -> getString(R.string.actual_and_urgent_changes)
                    Prefs.TrafficInfoContent.SHOW_ONLY_URGENT -> getString(R.string.urgent_changes_from_DSB)
                }
            }

            override fun getItemCount(): Int {
                // Card count plus one slot for the traffic row, so 4 cards with the traffic card
                // shown gives 5.
                return (getCards()
                    ?.size ?: 0) + if (showTrafficInfoCard()) 1 else 0
            }


            // With stable ids, RecyclerView matches rows across notifyDataSetChanged by these
            // values; card ids are looked up one position back while the traffic card is shown.
            override fun getItemId(position: Int): Long {
                return when {
                    showTrafficCard(position) -> trafficCardId
                    showTrafficInfoCard() -> getCards()!![position - 1].id
                    else -> getCards()!![position].id
                }

            }
        }
        // RecyclerView.Adapter throws if this is called after an observer is registered, which is
        // why it happens here, before onCreateView attaches the adapter.
        mAdapter!!.setHasStableIds(true)


    }

    internal fun showTrafficInfoCard(): Boolean {
        return prefs.showTrafficInfoCard
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Returns early when the fragment is detached, because prefs and context!! both need an
        // attached fragment.
        if (!isAdded) {
            return
        }
        inflater.inflate(R.menu.cardlist_menu, menu)
        menuHideInactiveCards = menu.findItem(R.id.filter_hide_inactive_cards)
        // Restored from the preference each time the menu is built, so the check mark survives
        // menu recreation.
        menuHideInactiveCards!!.isChecked = prefs.hideInactiveCards
        val reportErrors = menu.findItem(R.id.action_reporterrors)
        // error reporting is only offered when debug reports are enabled and an account is configured
        reportErrors.isVisible = prefs.commsDebugReport && RejsekortService.Companion.isConfigured(context!!)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (!isAdded) {
            return false
        }
        when (item.itemId) {
            R.id.action_reporterrors -> {
                if (rejsekortActivity != null) {
                    // Always sends the credentials stored for account number 1.
                    DebugFetchTask(rejsekortActivity!!).execute(
                        prefs.usernameForAccountNo(1),
                        prefs.passwordForAccountNo(1),
                        "Issued from cardlist screen"
                    )
                }
            }
            R.id.filter_hide_inactive_cards -> {
                // The checked state is flipped by hand and saved, then the activity reloads its
                // cards from the database so the filter applies before the list is rebound.
                menuHideInactiveCards!!.isChecked = !menuHideInactiveCards!!.isChecked
                prefs.hideInactiveCards = menuHideInactiveCards!!.isChecked
                rejsekortActivity!!.reloadCardsFromDb()
                refresh()
                return true
            }
        }
        // Also reached after starting the debug report, so that item reports itself as not
        // consumed.
        return false
    }


    /**
     * Inner so it can reach rejsekortActivity when a card is opened.
     */
    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Card list index, recomputed on every bind from the adapter position.
         */
        var mPosition: Int = 0
        var mCardView: CardView
        var mCardOwner: TextView
        var mCardBalance: TextView
        var mCardExpiration: TextView
        var mCardType: TextView
        var mCardBlocked: TextView
        var mLayoutSeasonpass: LinearLayout
        /**
         * These two buttons are only used through safe calls when listeners are attached, although
         * binding unwraps mCalculatePrice with !!.
         */
        var mShowDetails: Button? = null
        var mCalculatePrice: Button? = null

        var mImageCard: ImageView

        init {

            mCardView = itemView.findViewById(R.id.cardcard)
            mCardOwner = itemView.findViewById(R.id.textViewCardOwner)
            mCardBalance = itemView.findViewById(R.id.cardBalance)
            mCardExpiration = itemView.findViewById(R.id.cardExpiration)
            mCardType = itemView.findViewById(R.id.cardType)
            mCardBlocked = itemView.findViewById(R.id.cardBlocked)
            mLayoutSeasonpass = itemView.findViewById(R.id.layoutSeasonpass)

            mShowDetails = itemView.findViewById(R.id.showDetails)
            mCalculatePrice = itemView.findViewById(R.id.showPrices)

            mImageCard = itemView.findViewById(R.id.imageCard)
            // The details button and a tap on the card open the card without prices; only the
            // price button passes true.
            mShowDetails?.setOnClickListener { showCard(false) }
            mCalculatePrice?.setOnClickListener { showCard(true) }
            mCardView.setOnClickListener { showCard(false) }


        }

        internal fun showCard(showPrices: Boolean) {
            // Names are applied only on API 22 and up, but the same name strings are passed to
            // selectCard on every API level.
            if (Build.VERSION.SDK_INT >= 22) {
                mCardOwner.transitionName = "transowner" + mPosition
                mCardType.transitionName = "transtype" + mPosition
                mCardBalance.transitionName = "transbalance" + mPosition
                mCardExpiration.transitionName = "transexpiration" + mPosition
            }
            (rejsekortActivity as RejsekortActivity).selectCard(showPrices, mPosition,
                "transowner" + mPosition,
                mCardOwner,
                "transtype" + mPosition,
                mCardType,
                "transbalance" + mPosition,
                mCardBalance,
                "transexpiration" + mPosition,
                mCardExpiration
            )
        }
    }


    companion object {

        private val TAG = CardsFragment::class.java.simpleName
        /**
         * Returns null without an end date and -1 once now is after the end date plus one day;
         * otherwise it returns the library's dateDiff plus one. The cutoff is the day after the
         * end date, so a pass still counts as valid during its whole last day.
         */
        fun daysToExpiration(card: CarddataItem): Int? {
            var daysToExpiration: Int? = null
            val expDate = card.seasonPassEndDateAsDate
            if (expDate != null) {
                val exp  = addDays(asUnixTime(expDate), 1).toDate()
                val now = Date()
                daysToExpiration = if (now.after(exp))
                    -1
                else
                    dateDiff(asUnixTime(now), asUnixTime(exp)).toInt() + 1

            }
            return daysToExpiration
        }
        /**
         * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an Int.
         */
        var MSECS_PER_DAY = 24 * 3600 * 1000
            private set
    }
}
