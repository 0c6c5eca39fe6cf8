/*
 * Shows one card's details as a swipeable pager of five fragments, picked by the card number
 * passed in the launch intent. onCreate marks that card active in memory and preferences, reads
 * optional shared-element transition names from the intent, fills the shared page list and only
 * then attaches the adapter, so setupPager must run before setPagerAdapter. On Lollipop MR1 and
 * later it sets fade and bounds transitions and, unless prices were requested, holds the enter
 * transition until scheduleStartPostponedTransition releases it. Leaving with Back clears the
 * active card.
 */
package dk.quanelio.rejsekort.activities

import android.os.Build
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.Explode
import android.transition.Fade
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import androidx.core.app.NavUtils
import androidx.legacy.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import dk.quanelio.rejsekort.FragmentArrayPageAdapter
import dk.quanelio.rejsekort.R

class CardDetailsActivity : BaseRejsekortActivity() {
    var transitionNameForCardOwner: String? = null
    var transitionNameForCardType: String? = null
    var transitionNameForBalance: String? = null
    var transitionNameForExpiration: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        loadCardsFromDb()
        // The double-bang throws if the intent carries no card number, so every caller must supply
        // ELECTRONICCARDNO.
        val electronicCardNo = intent.getStringExtra(ELECTRONICCARDNO)!!
        setActiveCardByElectronicCardNo(electronicCardNo)
        prefs.activeCardElectronicNo = electronicCardNo

        super.onCreate(savedInstanceState)
        setContentView(R.layout.carddetails)
        // Throws if the theme gives no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = activeCardName
        transitionNameForCardOwner = intent.getStringExtra(TRANSITIONNAMEFORCARDOWNER)
        transitionNameForCardType = intent.getStringExtra(TRANSITIONNAMEFORCARDTYPE)
        transitionNameForBalance = intent.getStringExtra(TRANSITIONNAMEFORBALANCE)
        transitionNameForExpiration = intent.getStringExtra(TRANSITIONNAMEFOREXPIRATION)
        setupPager()

        // Transitions are set only when owner, type and balance names all arrive; the expiration
        // name is not required here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && transitionNameForBalance != null && transitionNameForCardOwner != null && transitionNameForCardType != null) {
                Explode()
                val fadeTransition = Fade()
                // Content fades over 300 ms while shared elements move their bounds over a shorter
                // 200 ms.
                fadeTransition.duration = 300
                val sharedTransition = ChangeBounds()
                sharedTransition.duration = 200

                window.sharedElementEnterTransition = sharedTransition
                window.sharedElementExitTransition = sharedTransition
                window.sharedElementReturnTransition = sharedTransition
                window.enterTransition = fadeTransition
                window.exitTransition = fadeTransition
            }

        // Needs pagerFragments filled by setupPager above; page order is overview 0, history 1,
        // statistics 2, edit 3, price calculator 4.
        setPagerAdapter()
        // With SHOWPRICES the pager opens at index 2 and the enter transition is not postponed;
        // otherwise it stays postponed until scheduleStartPostponedTransition fires.
        if (intent.getBooleanExtra(SHOWPRICES, false)) {
                val pager = findViewById<ViewPager>(R.id.mainpager)
                pager.currentItem = 2
            } else {
                ActivityCompat.postponeEnterTransition(this)
            }
    }

    override fun onResume() {
        super.onResume()
        showHideAds()
        setupPager()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Only Back clears the active card; the Up path in onOptionsItemSelected navigates without
        // calling unsetActiveCard.
        unsetActiveCard()
    }

    private fun setupPager() {
        // The list is shared by every instance and outlives the activity, so without clearing each
        // call would append five more entries.
        pagerFragments.clear()
        pagerFragments.add(Pair("dk.quanelio.rejsekort.fragments.OverviewFragment", getString(R.string.overview_name)))
        pagerFragments.add(Pair("dk.quanelio.rejsekort.fragments.MyTravelsFragment", getString(R.string.history_name)))
        pagerFragments.add(Pair("dk.quanelio.rejsekort.fragments.StatisticsFragment", getString(R.string.statistics_name)))
        pagerFragments.add(Pair("dk.quanelio.rejsekort.fragments.EditCardFragment", getString(R.string.action_editcard)))
        pagerFragments.add(Pair("dk.quanelio.rejsekort.fragments.PriceCalcFragment", getString(R.string.pricecalc_name)))
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setPagerAdapter() {
        val view = findViewById<View>(R.id.mainpager) as ViewPager
        view.adapter = FragmentArrayPageAdapter(supportFragmentManager, pagerFragments, this)
    }

    fun scheduleStartPostponedTransition(sharedElement: View) {
        // The listener removes itself on its first pre-draw, so the postponed transition starts
        // once, after layout has placed the shared element; returning true lets that frame draw.
        sharedElement.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        sharedElement.viewTreeObserver.removeOnPreDrawListener(
                                this)
                        startPostponedEnterTransition()
                        return true
                    }
                }
        )
    }

    companion object {
        /**
         * Intent extra keys shared with the activity that launches this one.
         */
        val ELECTRONICCARDNO = "ELECTRONICCARDNO"
        val TRANSITIONNAMEFORCARDOWNER = "TRANSITIONNAMEFORCARDOWNER"
        val TRANSITIONNAMEFORCARDTYPE = "TRANSITIONNAMEFORCARDTYPE"
        val TRANSITIONNAMEFORBALANCE = "TRANSITIONNAMEFORBALANCE"
        val TRANSITIONNAMEFOREXPIRATION = "TRANSITIONNAMEFOREXPIRATINO"
        val SHOWPRICES = "SHOWPRICES"
        /**
         * Pairs of fragment class name and tab title, held in the companion so every instance
         * reads the same list.
         */
        private val pagerFragments = ArrayList<Pair<String, String>>()
    }
}
