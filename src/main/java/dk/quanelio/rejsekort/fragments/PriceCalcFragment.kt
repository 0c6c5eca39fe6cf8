/*
 * A price calculator screen that collects a start stop, an end stop, a card type and a departure
 * time, then asks PriceCalculator for fares and fills two grids with the result. Stop choice goes
 * through SearchStopActivity, and each reply lands in onActivityResult, which stores the stop id
 * and shows the name. Date and time pickers write into selectedDate via setSelectedDate and
 * setSelectedTime, which both refresh the labels. fetchPrices clears the grids with hidePrices,
 * runs the request on the IO dispatcher and then rebuilds rows on the main thread. The calculate
 * button starts disabled and is enabled only once both stop ids are above zero.
 */
package dk.quanelio.rejsekort.fragments

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.gridlayout.widget.GridLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics

import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.SearchStopActivity
import dk.quanelio.rejsekort.communication.PriceCalculator
import dk.quanelio.rejsekort.communication.PriceInformation
import dk.quanelio.rejsekort.formatToKrString

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.raldelio.mpp.mobile.serverlib.CardType

class PriceCalcFragment : RejsekortFragment() {

    val TAG = "PriceCalcFragment"

    /**
     * Request code for the permission dialog; it shares the value 1 with REQUEST_CODE_FROM_STOP,
     * but the two arrive through different callbacks, so they cannot be confused.
     */
    val PERMISSION_REQUEST_LOCATION = 1
    /**
     * The two stop request codes tell onActivityResult which label and which stop id a returned
     * stop belongs to.
     */
    val REQUEST_CODE_FROM_STOP = 1
    val REQUEST_CODE_TO_STOP = 2

    var useGPS: Boolean = true // if false, ask for COARSE location instead of GPS

    /**
     * Set by setupAccessToLocation or onRequestPermissionsResult, and passed to SearchStopActivity
     * each time a stop search starts.
     */
    var accessToLocation: Boolean = false
    var animationTime: Int = 0

    /**
     * Zero means no stop chosen yet; onResume, the button enabling and setupSearchStopActivity all
     * test these ids for zero or for being above zero.
     */
    var fromStopId = 0
    var toStopId = 0

    /**
     * Starts at the moment the fragment is created and is the departure time sent with each price
     * request.
     */
    var selectedDate = Date()

    /**
     * The spinner position is used directly as an index into CardType.values(), so the entries of
     * R.array.card_types must stay in the same order as the enum constants.
     */
    private fun selectedCardType(): CardType {
        val values = CardType.values()
        val spinnerCardType = requireView().findViewById<View>(R.id.spinnerCardType) as Spinner
        return values[spinnerCardType.selectedItemPosition]
    }

    /**
     * Only hour and minute change; the date, seconds and milliseconds already in selectedDate are
     * kept.
     */
    fun setSelectedTime(hour: Int, minute: Int) {
        val calendar = GregorianCalendar()
        calendar.time = selectedDate
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        selectedDate = calendar.time
        updateTimeViews()
    }

    /**
     * month is zero-based as Calendar expects, which is what DatePickerDialog passes, so month 0
     * is January; the calendar is lenient, so day 31 in a 30-day month rolls into the next month.
     */
    fun setSelectedDate(year: Int, month: Int, day: Int) {
        val calendar = GregorianCalendar()
        calendar.time = selectedDate
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DATE, day)
        selectedDate = calendar.time
        updateTimeViews()
    }

    /**
     * Both labels use the shared formats from OverviewFragment so dates look the same on both
     * screens.
     */
    private fun updateTimeViews() {
        val textViewDate = requireView().findViewById<TextView>(R.id.textViewDate)
        textViewDate.text = OverviewFragment.DATE_FORMAT.format(selectedDate)
        val textViewTime = requireView().findViewById<TextView>(R.id.textViewTime)
        textViewTime.text = OverviewFragment.TIME_FORMAT.format(selectedDate)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.fragment_pricecalc, container, false)

        // Read here but not used anywhere else in this class.
        animationTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Runs on every view creation, so the permission dialog can appear each time the page is
        // built while permission is still missing.
        setupAccessToLocation()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.textViewStartLocation).setText(R.string.touch_to_search_station)
        requireView().findViewById<TextView>(R.id.textViewEndLocation).setText(R.string.touch_to_search_station)

        requireView().findViewById<Button>(R.id.buttonCalcPrice).setOnClickListener {
            fetchPrices()
        }

        requireView().findViewById<LinearLayout>(R.id.linearLayoutFrom).setOnClickListener {
            // The id and the label are passed as lambdas so they are read at click time, giving
            // the search screen the stop currently chosen.
            setupSearchStopActivity(REQUEST_CODE_FROM_STOP, { fromStopId }, { requireView().findViewById<TextView>(R.id.textViewStartLocation) })
        }

        requireView().findViewById<LinearLayout>(R.id.linearLayoutTo).setOnClickListener {
            setupSearchStopActivity(REQUEST_CODE_TO_STOP, { toStopId }, { requireView().findViewById<TextView>(R.id.textViewEndLocation)})
        }


        // The adapter must be set before setSelection further down, or the chosen card type would
        // have nothing to select.
        val spinnerArrayAdapter = ArrayAdapter.createFromResource(activity!!, R.array.card_types, android.R.layout.simple_spinner_dropdown_item)
        val spinnerCardType = requireView().findViewById<View>(R.id.spinnerCardType) as Spinner
        spinnerCardType.adapter = spinnerArrayAdapter

        requireView().findViewById<TextView>(R.id.textViewDate).setOnClickListener {
            val calendar = GregorianCalendar()
            calendar.time = selectedDate

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePicker = DatePickerDialog(activity!!, { view, year, monthOfYear, dayOfMonth ->
                setSelectedDate(year, monthOfYear, dayOfMonth)
            }, year, month, day)
            // minDate is one hour (3,600,000 ms) before now, so earlier days are blocked while
            // today stays selectable.
            if (Build.VERSION.SDK_INT > 10) {
                datePicker.datePicker.minDate = (Date().time - 60 * 60 * 1000) // One hour of reference
            }
            datePicker.show()
        }

        requireView().findViewById<TextView>(R.id.textViewTime).setOnClickListener {

            val calendar =  Calendar.getInstance()
            calendar.time = selectedDate
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            // The last argument selects the 24-hour clock.
            TimePickerDialog(activity, { view1, hourOfDay, minute ->
                setSelectedTime(hourOfDay, minute)
            }, hour, minute, true).show()
        }

        updateTimeViews()
        // Stays disabled until onActivityResult has received both stops.
        requireView().findViewById<Button>(R.id.buttonCalcPrice).setEnabled(false)
        hidePrices()


        // Choose the card type of the active card if any
        var selectedItem = 0
        // Without an active card, or when its type cannot be converted, the spinner stays on
        // position 0.
        rejsekortActivity?.activeCard?.getCardTypeAsCardType()?.let {
            selectedItem = it.ordinal
        }
        spinnerCardType.setSelection(selectedItem)
    }

    /**
     * The previous selection is sent only when a stop is already chosen (id above 0), so the
     * search screen opens empty the first time.
     */
    private fun setupSearchStopActivity(replyCode: Int, intWithStopId: () -> Int, fieldWithStationName: () -> TextView ) {
        val intent = Intent(activity, SearchStopActivity::class.java)

        if (intWithStopId() > 0) {
            intent.putExtra("selected_stopid", intWithStopId())
            intent.putExtra("selected_stopname", fieldWithStationName().text)
        }
        intent.putExtra("access_to_location", accessToLocation)

        startActivityForResult(intent, replyCode)

    }

    /**
     * Returns true only when discountBaseId is 1, 2 or 3 and the active card's East, West or Belt
     * level equals level. For example, discountBaseId 2 with a West level of 3 matches level 3
     * only. A missing card, a null level or any other base id gives false.
     */
    private fun PriceInformation.Rejsekort.matchCardLevel(level: Int): Boolean {
        when(discountBaseId) {
            1 -> {
                val card = rejsekortActivity?.activeCard  ?: return false

                val discountLevel = card.discountLevelEast
                if (discountLevel?.toInt() != level) return false
            }
            2 -> {
                val card = rejsekortActivity?.activeCard  ?: return false
                if (card.discountLevelWest?.toInt() != level) return false
            }
            3 -> {
                val card = rejsekortActivity?.activeCard  ?: return false
                if (card.discountLevelBelt?.toInt() != level) return false
            }
            else -> return false
        }
        return true
    }

    /**
     * Marks the matching discount level in the Rejsekort grid by comparing against the active card
     * through matchCardLevel.
     */
    private fun fetchPrices() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        val progressBar = requireView().findViewById(R.id.progressBarPrice) as ProgressBar
        progressBar.visibility = View.VISIBLE

        val btnCalcPrice = requireView().findViewById<Button>(R.id.buttonCalcPrice)
        // Hiding the button while the request runs stops a second request from being started on
        // top of the first.
        btnCalcPrice.visibility = View.GONE
        hidePrices()

        // The block starts and ends on the main thread; only the network call is moved to the IO
        // dispatcher by withContext.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val priceInformation = withContext(Dispatchers.IO) {
                    // Stop ids are sent as their decimal strings, together with the spinner's card
                    // type and selectedDate.
                    val priceCalculator = PriceCalculator(fromStopId.toString(), toStopId.toString(), selectedCardType(), selectedDate)
                    priceCalculator.fetchPrices()
                }
                // The page's view is gone when the user left it while the request ran.
                if (view == null) return@launch

                priceInformation.rejsekort?.let { rejsekort ->
                    // Only show the discount level header if there is not exactly one discount level
                    val onlyOneDiscountLevel = rejsekort.priceSets?.getOrNull(0)?.discountLevels?.size == 1

                    requireView().findViewById<FrameLayout>(R.id.lineForPrices).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewPricesRejsekort).visibility =
                        View.VISIBLE
                    requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewLevelHeader).visibility =
                        if (onlyOneDiscountLevel) View.GONE else View.VISIBLE

                    // Each level adds three cells in the order level, business class, price, which
                    // the grid lays out as one row. Only the first price set is displayed.
                    for (discountLevel in rejsekort.priceSets?.getOrNull(0)?.discountLevels ?: mutableListOf()) {
                        val levelNumber = discountLevel.level ?: 0

                        val tvLevel = TextView(activity)
                        tvLevel.setTextAppearance(activity, android.R.style.TextAppearance_Medium)
                        // With a single level the cell is left blank, so the column keeps its
                        // width without repeating the number.
                        tvLevel.text = if (onlyOneDiscountLevel) "" else (levelNumber).toString() // If only ONE level, then there is no need to write anything since there is an header for level in any case
                        if (rejsekort.matchCardLevel(levelNumber)) {
                            tvLevel.setBackgroundColor(tvLevel.resources.getColor(R.color.active_discount_level))
                        }
                        // Every cell gets its own LayoutParams object from layoutParams().
                        tvLevel.layoutParams = layoutParams()
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort).addView(
                            tvLevel
                        )

                        val tvBusiness = TextView(activity)
                        // A missing business class price leaves an empty cell so the row keeps its
                        // three columns.
                        tvBusiness.text = discountLevel.businessClass?.let { it.formatToKrString() } ?: ""
                        tvBusiness.setTextAppearance(
                            activity,
                            android.R.style.TextAppearance_Medium
                        )
                        tvBusiness.gravity = Gravity.END
                        tvBusiness.layoutParams = layoutParams()
                        if (rejsekort.matchCardLevel(levelNumber)) {
                            tvBusiness.setBackgroundColor(tvBusiness.resources.getColor(R.color.active_discount_level))
                        }
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort)
                            .addView(
                                tvBusiness
                            )

                        val tvPrice = TextView(activity)
                        tvPrice.setTextAppearance(activity, android.R.style.TextAppearance_Medium)
                        tvPrice.text = discountLevel.price?.let { it.formatToKrString() } ?: ""
                        tvPrice.gravity = Gravity.END
                        if (rejsekort.matchCardLevel(levelNumber)) {
                            tvPrice.setBackgroundColor(tvPrice.resources.getColor(R.color.active_discount_level))
                        }
                        tvPrice.layoutParams = layoutParams()
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort)
                            .addView(
                                tvPrice
                            )
                    }

                }

                // The DSB section appears only when a standard price exists; it adds two cells,
                // business class then standard price, matching the two header cells that
                // hidePrices keeps.
                priceInformation.dsb?.let { dsb ->
                    dsb.standardPrice?.let {
                        requireView().findViewById<FrameLayout>(R.id.lineForPrices).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textViewPricesDsb).visibility = View.VISIBLE
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).visibility = View.VISIBLE

                        val tvBusiness = TextView(activity)
                        tvBusiness.text = dsb.businessClass?.let { it.formatToKrString() } ?: ""
                        tvBusiness.setTextAppearance(activity, android.R.style.TextAppearance_Medium)
                        tvBusiness.gravity = Gravity.END
                        tvBusiness.layoutParams = layoutParams()
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).addView(tvBusiness)

                        val tvPrice = TextView(activity)
                        tvPrice.setTextAppearance(activity, android.R.style.TextAppearance_Medium)
                        tvPrice.text = dsb.standardPrice?.let { it.formatToKrString() } ?: ""
                        tvPrice.gravity = Gravity.END
                        tvPrice.layoutParams = layoutParams()
                        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).addView(tvPrice)
                    }
                }

            } catch (e: Exception) {
                Log.e("PriceCalculator", "Error fetching price", e)
                crashlytics.recordException(e)
                // After an error the view may also be gone, so nothing is touched in that case.
                if (view == null) return@launch
                val progressBar = requireView().findViewById<View>(R.id.progressBarPrice) as ProgressBar
                progressBar.visibility = View.GONE
                // The exception message is appended to the localized error text, so it can read
                // "null" when the exception has no message.
                Toast.makeText(activity, getString(R.string.pricecalc_error) + " " + e.message, Toast.LENGTH_LONG).show()
            }
            // This runs after both success and failure while the view is there, so the spinner is
            // always hidden and the button always comes back.
            requireView().findViewById<ProgressBar>(R.id.progressBarPrice).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonCalcPrice).visibility = View.VISIBLE
        }
    }


    /**
     * Each grid keeps its first children (three for Rejsekort, two for DSB), which are not created
     * by fetchPrices, and drops every cell added by earlier results. For example, a Rejsekort grid
     * with 9 children loses 6, which is two rows of level, business and price.
     */
    private fun hidePrices() {
        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort).visibility = View.GONE
        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort).removeViews(3, requireView().findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort).childCount - 3)
        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).visibility = View.GONE
        requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).removeViews(2, requireView().findViewById<GridLayout>(R.id.gridLayoutPricesDsb).childCount - 2)

        requireView().findViewById<TextView>(R.id.textViewPricesRejsekort).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewPricesDsb).visibility = View.GONE

        requireView().findViewById<FrameLayout>(R.id.lineForPrices).visibility = View.GONE

    }


    /**
     * A new object is built on each call because a child view cannot share LayoutParams with
     * another. The margin of 5 is in pixels, and FILL_HORIZONTAL stretches each cell across its
     * column.
     */
    fun layoutParams() : GridLayout.LayoutParams {
        val layoutParams = GridLayout.LayoutParams()
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
        layoutParams.width = GridLayout.LayoutParams.WRAP_CONTENT
        layoutParams.topMargin = 5
        layoutParams.setGravity(Gravity.FILL_HORIZONTAL)
        return layoutParams
    }

    /**
     * Fine location counts only while useGPS is true; otherwise coarse location is accepted. When
     * neither is granted, permission is requested for the one useGPS selects, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private fun setupAccessToLocation() {

        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && useGPS) {
            Log.d(TAG, "Location permission by GPS granted!")
            accessToLocation = true

        } else if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location permission (but not GPS) granted!")
            accessToLocation = true

        } else {
            Log.d(TAG, "No location permission granted. Ask user for permission then")
            accessToLocation = false
            val permissionType = if (useGPS) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
            requestPermissions(arrayOf(permissionType), PERMISSION_REQUEST_LOCATION)
        }
    }

    /**
     * A cancelled search or a null intent leaves the previous stop in place. The stop name is
     * shown exactly as the search screen returned it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_FROM_STOP -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    fromStopId = data.extras!!.getInt("selected_stopid")
                    requireView().findViewById<TextView>(R.id.textViewStartLocation).setText(data.extras!!.getString("selected_stopname"))
                }
            }
            REQUEST_CODE_TO_STOP -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    toStopId = data.extras!!.getInt("selected_stopid")
                    requireView().findViewById<TextView>(R.id.textViewEndLocation).setText(data.extras!!.getString("selected_stopname"))
                }
            }
        }

        // Enable calculate price button if both FROM and TO stations have been choosen
        if (fromStopId > 0 && toStopId > 0) {
            // The button is only ever enabled here, never disabled, so once both stops are set it
            // stays usable.
            requireView().findViewById<Button>(R.id.buttonCalcPrice).setEnabled(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Only the first result is checked, since a single permission is requested. A denial
            // leaves accessToLocation as it was.
            if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                accessToLocation = true
                Log.d(TAG, "Permission to location granted")
            }
        }
    }


    /**
     * Stops still at id zero get the prompt text back, so a label never shows a name without a
     * stored id behind it.
     */
    override fun onResume() {
        super.onResume()

        if (fromStopId == 0) {
            requireView().findViewById<TextView>(R.id.textViewStartLocation).setText(R.string.touch_to_search_station)
        }
        if (toStopId == 0) {
            requireView().findViewById<TextView>(R.id.textViewEndLocation).setText(R.string.touch_to_search_station)
        }
    }
}
