/*
 * Shows the details of the host activity's active card and lets the user send an error report
 * about it. When the view is created, it copies shared-element transition names from the host
 * CardDetailsActivity and hides sections that do not apply to the card. On every resume,
 * updateScreen reads the card again and fills in dates, season pass, balance, reload, inactive
 * state and discount fields. The options menu opens a dialog for a problem description; the
 * account's password is then looked up in the default shared preferences, and DebugFetchTask is
 * started with it. The companion object holds the shared date and number formats and the reload
 * checks used by the balance logic.
 */
package dk.quanelio.rejsekort.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.google.android.material.textfield.TextInputEditText

import dk.quanelio.rejsekort.NiceHeaderView
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.CardDetailsActivity
import dk.quanelio.rejsekort.activities.UserSettingsActivity
import dk.quanelio.rejsekort.communication.DebugFetchTask
import dk.quanelio.rejsekort.database.CarddataItem

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.raldelio.mpp.mobile.serverlib.toDate

class OverviewFragment : RejsekortFragment() {

    private var reportErrorMenuItem: MenuItem? = null

    /**
     * Reads the card from the host activity on every access instead of caching it. It gives null
     * when the fragment is not added or has no host, so callers must handle null even after a
     * successful earlier read.
     */
    private val activeCard: CarddataItem?
        get() {
            var activeCard: CarddataItem? = null
            if (isAdded && rejsekortActivity != null) {
                activeCard = rejsekortActivity!!.activeCard
            }
            return activeCard
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_overview, container, false)
        // A long press on the latest-sync header calls hideAds(false) and rebuilds the options
        // menu. It consumes the event only while attached to an activity, so a detached fragment
        // lets the press fall through.
        view.findViewById<View>(R.id.latestsyncheader)
            .setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    if (activity != null) {
                        rejsekortActivity?.hideAds(false)
                        rejsekortActivity?.invalidateOptionsMenu()
                        return true
                    }
                    return false
                }
            })
        // Without this call onCreateOptionsMenu is never invoked, and the report_errors item would
        // never appear.
        setHasOptionsMenu(true);

        // A plain cast, so hosting this fragment in any other activity throws ClassCastException
        // here. Every transition name below comes from that host.
        val activity = this.activity as CardDetailsActivity
        // Transition names are applied only on API 22 and up, and each one only when the host
        // supplies it; otherwise the view keeps its layout default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (activity.transitionNameForCardOwner != null) {
                view.findViewById<View>(R.id.textViewCardOwner).transitionName =
                    activity.transitionNameForCardOwner
                // Only the owner view is passed to scheduleStartPostponedTransition, and only when
                // it received a transition name.
                activity.scheduleStartPostponedTransition(view.findViewById(R.id.textViewCardOwner))
            }
            if (activity.transitionNameForBalance != null) {
                view.findViewById<View>(R.id.textViewBalance).transitionName =
                    activity.transitionNameForBalance
            }
            if (activity.transitionNameForCardType != null) {
                view.findViewById<View>(R.id.textViewCardType).transitionName =
                    activity.transitionNameForCardType
            }
            if (activity.transitionNameForExpiration != null) {
                view.findViewById<View>(R.id.textViewExpiration).transitionName =
                    activity.transitionNameForExpiration
            }
        }

        // Hides sections before any data is drawn, so the layout does not flash empty cards.
        // updateScreen repeats these hides and also hides the reload card.
        val card = activeCard
        if (isAdded && card != null) {
            if (!card.isSeasonPass) {
                view.findViewById<CardView>(R.id.cardViewZones).visibility = View.GONE
            }
            if (card.balance == null) {
                view.findViewById<CardView>(R.id.cardViewBalance).visibility = View.GONE
                view.findViewById<CardView>(R.id.cardViewDiscountLevels).visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Refreshing on every resume keeps the screen in step with whatever card the host holds when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume ")

        updateScreen()
    }

    private fun updateScreen() {
        // The card is read on the IO dispatcher, and the views are filled on Main. Both launches
        // use GlobalScope, so they are not tied to this fragment's lifecycle. That is why the Main
        // block checks isAdded before touching requireView(), which would throw once the view is
        // gone.
        GlobalScope.launch(Dispatchers.IO) {
            val activeCard = activeCard
            GlobalScope.launch(Dispatchers.Main) {
                if (isAdded && activeCard != null) {
                    // Masks uiMode down to the night bits. It stays null when there is no context,
                    // and the checks below treat null the same as day mode, so colors are then
                    // changed.
                    val nightMode =
                        context?.resources?.configuration?.let { it.uiMode and Configuration.UI_MODE_NIGHT_MASK }

                    requireView().findViewById<TextView>(R.id.textViewClientUpdate).text =
                        DATE_TIME_UPDATE_FORMAT.format(activeCard.latestClientUpdateAsDate)
                    // A missing server update time shows the "unknown" string instead of a
                    // formatted date.
                    requireView().findViewById<TextView>(R.id.textViewServerUpdate).text =
                        if (activeCard.getLatestServerUpdateAsDate() == null) getString(R.string.unknown) else DATE_TIME_UPDATE_FORMAT.format(
                            activeCard.getLatestServerUpdateAsDate()
                        )
                    requireView().findViewById<TextView>(R.id.textViewAccountName).text =
                        activeCard.accountName

                    if (activeCard.isSeasonPass) {
                        // The expiration text is chosen from the day count: null shows "not
                        // active", anything below 1 shows "expired", and any other value is put
                        // into the seasondaysback string. Example: 0 gives "expired" and 12 gives
                        // the seasondaysback text with 12.
                        val daysLeft = CardsFragment.daysToExpiration(activeCard)
                        if (daysLeft == null) {
                            requireView().findViewById<TextView>(R.id.textViewExpiration).text = getString(R.string.not_active)
                        } else if (daysLeft < 1) {
                            requireView().findViewById<TextView>(R.id.textViewExpiration).text = getString(R.string.expired)
                        } else {
                            requireView().findViewById<TextView>(R.id.textViewExpiration).text = getString(R.string.seasondaysback, daysLeft)
                        }
                        if (activeCard.seasonPassName != null) {
                            requireView().findViewById<NiceHeaderView>(R.id.headerViewZones)
                                .setHeaderTitle(activeCard.seasonPassName)
                        }
                        // This resets the expiration text to black whatever the night mode. The
                        // next statement gives it the balance view's paint flags with the
                        // strike-through bit cleared.
                        requireView().findViewById<TextView>(R.id.textViewExpiration).setTextColor(activity!!.resources.getColor(
                            android.R.color.black))
                        requireView().findViewById<TextView>(R.id.textViewExpiration).paintFlags =
                            requireView().findViewById<TextView>(R.id.textViewBalance).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                        // The expire date view is only made visible here and never hidden in this
                        // method, so it keeps whatever state it had before when the end date is
                        // null.
                        if (activeCard.seasonPassEndDateAsDate != null) {
                            requireView().findViewById<TextView>(R.id.textViewExpireDate).text =
                                DATE_FORMAT.format(activeCard.seasonPassEndDateAsDate)
                            requireView().findViewById<TextView>(R.id.textViewExpireDate).visibility =
                                View.VISIBLE
                        }

                        // The auto-renewal line joins yes/no, the price and an optional period.
                        // Example: auto reload on, price 450.0 and period 30 give "<yes> - <price>
                        // 450.00 kr. - 30 <days>" (the decimal mark follows the device locale). A
                        // null or 0 period leaves off the last part.
                        requireView().findViewById<TextView>(R.id.textViewAutoRenewal).text =
                            (if (activeCard.isSeasonPassAutoreload) getString(R.string.yes) else getString(
                                R.string.no)) + " - " + getString(R.string.price) + " " + numberFormat.format(
                                activeCard.seasonPassPriceAsDouble) + " kr." + (if ((activeCard.seasonPassPeriod
                                    ?: 0) > 0) " - " + activeCard.seasonPassPeriod + " " + getString(
                                R.string.days) else "")

                        requireView().findViewById<TextView>(R.id.textViewZones).text =
                            activeCard.seasonPassZones

                        requireView().findViewById<TextView>(R.id.textViewFrom).text =
                            activeCard.seasonPassStartZones
                        // A From or To row is hidden when its zone text is empty, and each label
                        // copies the visibility of its value so no orphan label remains.
                        requireView().findViewById<TextView>(R.id.textViewFrom).visibility =
                            if (requireView().findViewById<TextView>(
                                    R.id.textViewFrom).text.isEmpty()) View.GONE else View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textViewFromLabel).visibility =
                            requireView().findViewById<TextView>(R.id.textViewFrom).visibility
                        requireView().findViewById<TextView>(R.id.textViewTo).text =
                            activeCard.seasonPassEndZones
                        requireView().findViewById<TextView>(R.id.textViewTo).visibility =
                            if (requireView().findViewById<TextView>(
                                    R.id.textViewTo).text.isEmpty()) View.GONE else View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textViewToLabel).visibility =
                            requireView().findViewById<TextView>(R.id.textViewTo).visibility
                    } else {
                        // Non-season cards hide the zones card again, since the check in
                        // onCreateView ran against the card as it was at that time.
                        val cardView = requireView().findViewById<View>(R.id.cardViewZones) as CardView?
                        cardView?.visibility = View.GONE
                    }


                    if (activeCard.balance != null) {

                        // The balance is formatted with exactly two decimals and " kr." is
                        // appended.
                        requireView().findViewById<TextView>(R.id.textViewBalance).text =
                            numberFormat.format(activeCard.balanceAsDouble) + " kr."
                        // Don't touch color in night mode
                        if (nightMode == null || nightMode != Configuration.UI_MODE_NIGHT_YES) {
                            requireView().findViewById<TextView>(R.id.textViewBalance).setTextColor(activity!!.resources.getColor(
                                android.R.color.black))

                            requireView().findViewById<TextView>(R.id.textViewBalance).paintFlags =
                                requireView().findViewById<TextView>(R.id.textViewBalance).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                        }
                        // The first low-balance check uses the fixed RELOAD_WARN_VALUE and is
                        // skipped when a manual reload is pending or an automatic reload is set
                        // up. Example: a balance of 20 with no reload shows the warning, while 20
                        // with an automatic reload amount of "200" hides it.
                        if (activeCard.balanceAsDouble < RELOAD_WARN_VALUE && !hasManualReloadPending(activeCard) && !hasAutomaticReload(
                                activeCard
                            )
                        ) {
                            if (nightMode == null || nightMode != Configuration.UI_MODE_NIGHT_YES) {
                                requireView().findViewById<TextView>(R.id.textViewBalance).setTextColor(activity!!.resources.getColor(
                                    R.color.low_balance_text_color))
                            }
                            requireView().findViewById<TextView>(R.id.textViewBalanceLowWarning).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.textViewBalanceLowWarning).visibility =
                                View.GONE
                        }
                        // This second check runs after the first and decides the warning's final
                        // visibility, based on the card's own lowBalanceWarningVal. Example: a
                        // balance of 20, RELOAD_WARN_VALUE 25 and lowBalanceWarningVal 10 is shown
                        // by the first check but hidden here. It also sets the red color without
                        // looking at night mode.
                        if (activeCard.balanceAsDouble < activeCard.lowBalanceWarningVal) {
                            requireView().findViewById<TextView>(R.id.textViewBalance).setTextColor(activity!!.resources.getColor(
                                R.color.low_balance_text_color))
                            requireView().findViewById<TextView>(R.id.textViewBalanceLowWarning).text =
                                getString(R.string.balance_low_warning, activeCard.lowBalanceWarningVal)
                            requireView().findViewById<TextView>(R.id.textViewBalanceLowWarning).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.textViewBalanceLowWarning).visibility =
                                View.GONE
                        }
                        // Reload
                        if (hasManualReloadPending(activeCard)) {
                            // The reload text is chosen in this order: a pending manual reload,
                            // then an automatic reload on the way (exact "Y", case-sensitive),
                            // then a configured automatic reload, then the plain manual-reload
                            // text. The first match wins.
                            requireView().findViewById<TextView>(R.id.textViewReload).text =
                                getString(R.string.reload_pending, numberFormat.format(activeCard.manualReloadAmountAsDboule))
                        } else if ("Y" == activeCard.automaticReloadOnTheWay) {
                            requireView().findViewById<TextView>(R.id.textViewReload).setText(R.string.automatic_reload_on_the_way)
                        } else if (hasAutomaticReload(activeCard)) {
                            requireView().findViewById<TextView>(R.id.textViewReload).text =
                                getString(R.string.automatic_reload,
                                    numberFormat.format(activeCard.automaticReloadAmountAsDboule),
                                    numberFormat.format(activeCard.automaticReloadAtAsDouble))
                        } else {
                            requireView().findViewById<TextView>(R.id.textViewReload).setText(R.string.manual_reload)
                        }
                    } else {
                        // Cards without a balance hide the balance, discount and reload sections
                        // together.
                        requireView().findViewById<CardView>(R.id.cardViewBalance).visibility =
                            View.GONE
                        requireView().findViewById<CardView>(R.id.cardViewDiscountLevels).visibility =
                            View.GONE
                        requireView().findViewById<CardView>(R.id.cardViewReload).visibility =
                            View.GONE
                    }
                    // The inactive flag is compared case-insensitively with "Y". This runs after
                    // the balance section, so in day mode the strike-through and inactive color
                    // override the balance styling set above.
                    if ("Y".equals(activeCard.inactiveCard, ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.textViewInactiveCard).visibility =
                            View.VISIBLE
                        if (nightMode == null || nightMode != Configuration.UI_MODE_NIGHT_YES) {
                            requireView().findViewById<TextView>(R.id.textViewBalance).paintFlags =
                                requireView().findViewById<TextView>(R.id.textViewBalance).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            requireView().findViewById<TextView>(R.id.textViewBalance).setTextColor(
                                activity!!.resources.getColor(
                                    R.color.inactive_text_color))
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.textViewInactiveCard).visibility =
                            View.GONE
                    }

                    requireView().findViewById<TextView>(R.id.textViewDiscountLevelWest).text =
                        activeCard.discountLevelWest
                    requireView().findViewById<TextView>(R.id.textViewDiscountLevelGreatBelt).text =
                        activeCard.discountLevelBelt
                    requireView().findViewById<TextView>(R.id.textViewCardOwner).text =
                        activeCard.cardholder
                    requireView().findViewById<TextView>(R.id.textViewCardType).text =
                        activeCard.cardType
                    requireView().findViewById<TextView>(R.id.textViewPublicCardNo).text =
                        activeCard.publicCardNo
                    // When validUntil is null, only the label and ": " are shown. Otherwise the
                    // server value is converted with toDate and formatted with DATE_FORMAT.
                    requireView().findViewById<TextView>(R.id.textViewValidUntil).text =
                        getString(
                            R.string.valid_until) + ": " + (if (activeCard.getValidUntil() == null) "" else DATE_FORMAT.format(
                            activeCard.validUntil.toDate()))
                } else if (activeCard == null) {
                    // This else-if is reached when the card is null, whether or not the fragment
                    // is added, so a missing card is logged instead of the detached case.
                    Log.i(TAG, "No cards in database.")
                } else {
                    Log.d(TAG, "No activity added. Not updating screen then")
                }
            }
        }
    }


    /**
     * Stores the report_errors item after inflating the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.cardoverview_menu, menu)
        reportErrorMenuItem = menu.findItem(R.id.report_errors)

        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Only report_errors is handled here; any other item returns false, so other handlers can
     * still take it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.report_errors -> {
                showErrorDialog()
                return true
            }
        }

        return false
    }

    /**
     * Does nothing when there is no card or no host activity. The card getter is evaluated again
     * for the account name, so the card used is the one current at that moment.
     */
    private fun reportErrors(description: String) {
        if (activeCard != null && rejsekortActivity != null) {
            val accountName = activeCard!!.accountName
            val password = findPassword(accountName)
            // No matching login slot stops the report with a toast, and DebugFetchTask is not
            // started.
            if (password == null) {
                Toast.makeText(activity, R.string.no_password_found_for_account, Toast.LENGTH_LONG)
                    .show()
                return
            }
            DebugFetchTask(rejsekortActivity!!).execute(accountName, password, description)
        }
    }


    /**
     * Report error menu item is clicked
     */
    fun showErrorDialog() {
        // Builds the error report dialog. OK starts reportErrors with the entered text, and Cancel
        // only closes the dialog.
        val alert = AlertDialog.Builder(context)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_errerreport, null)
        // Declared before the watcher so the watcher's closure can reach the dialog once create()
        // assigns it below.
        var dialog: AlertDialog? = null
        val problemDescription = view.findViewById<TextInputEditText>(R.id.problemDescription)

        alert.setView(view)
            .setTitle(getString(R.string.errordialog_header))
            .setNegativeButton(android.R.string.cancel) { dialog, which -> }
            .setPositiveButton(android.R.string.ok
            ) { dialog, which -> reportErrors(problemDescription.text.toString()) }
        problemDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
            }

            // The watcher only turns OK on. Clearing the text afterwards leaves the button
            // enabled.
            override fun afterTextChanged(s: Editable) {
                // Enable OK once a description has been entered
                if (!problemDescription.text.isNullOrBlank()) {
                    dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
                }
            }
        })
        dialog = alert.create()
        dialog.show()
        // AlertDialog buttons exist only after show(), so OK can be disabled only at this point.
        // An empty description cannot be sent until the watcher turns it back on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
    }

    /**
     * @return password to use for account or null if not found
     */
    private fun findPassword(accountName: String): String? {
        // Load
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        // Scans login slots 1 to MAX_NUMBER_OF_ACCOUNTS and matches each stored username exactly.
        // The first match returns that slot's password key; for example, an account in slot 2
        // reads pref_key_rejsekortlogin2_password. The method returns null only when no slot
        // matches.
        for (i in 1..UserSettingsActivity.MAX_NUMBER_OF_ACCOUNTS) {
            if (sp.getString("pref_key_rejsekortlogin" + i + "_username", "") == accountName) {
                // Has the login information
                return sp.getString("pref_key_rejsekortlogin" + i + "_password", "")
            }
        }
        return null
    }


    companion object {

        // Balance below which a low balance warning is shown
        var RELOAD_WARN_VALUE = 25
            /**
             * The setter is private, so RELOAD_WARN_VALUE can change only inside this class. In
             * the code here it keeps its initial 25.
             */
            private set

        private val TAG = OverviewFragment::class.java.simpleName
        /**
         * The kk pattern gives hours from 1 to 24. Most formats are pinned to Danish so output
         * does not depend on the device language.
         */
        val DATE_TIME_FORMAT: DateFormat = SimpleDateFormat("dd.MM.yy kk:mm", Locale("da"))
        val DATE_TIME_UPDATE_FORMAT: DateFormat = SimpleDateFormat("dd.MM.yyyy kk:mm:ss", Locale("da"))
        val DATE_TIME_SERVER_UPDATE_FORMAT: DateFormat = SimpleDateFormat("dd-MM-yyyy kk:mm",
            Locale("da"))
        /**
         * No locale is given, so weekday and month names follow the device's default locale.
         */
        val DATE_FORMAT: DateFormat = SimpleDateFormat("EEEE dd. MMM yyyy")
        val TIME_FORMAT: DateFormat = SimpleDateFormat("kk:mm", Locale("da"))
        val DATE_FILE_FORMAT: DateFormat = SimpleDateFormat("yyyyMMdd", Locale("da"))
        /**
         * Created on first use with the default locale and exactly two decimals. Example: 12.5
         * becomes "12.50" or "12,50", depending on the locale.
         */
        val numberFormat: NumberFormat by lazy {
            NumberFormat.getNumberInstance().apply {
                minimumFractionDigits = 2
                maximumFractionDigits = 2
            }
        }

        /**
         * Do we have automatically reload turned on?
         */
        fun hasAutomaticReload(carddataItem: CarddataItem): Boolean {
            // Automatic reload counts as active when the amount string is present and not empty;
            // the amount itself is not checked.
            return carddataItem.automaticReloadAmount != null && carddataItem.automaticReloadAmount.length > 0
        }

        fun hasManualReloadPending(carddataItem: CarddataItem): Boolean {
            // A pending manual reload is flagged by a case-insensitive "Y". Any other value or
            // null means none is pending.
            return "Y".equals(carddataItem.manualReloadPending, ignoreCase = true)
        }
    }


}
