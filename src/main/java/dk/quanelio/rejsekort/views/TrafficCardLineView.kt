/*
 * Shows one traffic line's service messages: a rotating single-line ticker when collapsed, and a
 * list of every message header with its validity period when expanded. updateContent stores the
 * raw content string and a filter, then redraw parses the content into TrafficEntry objects,
 * filters and sorts them, and keeps the result in trafficEntries so the expanded list can reuse it
 * without parsing again. The ticker is a TrafficInfoTextSwitcher: a CountDownTimer that moves to
 * the next header every five seconds and restarts itself every two minutes until stopped. Tapping
 * a header or the ticker opens TrafficDetailsActivity through the shared companion onClick. The
 * activity property must be set before content that holds messages is drawn collapsed.
 */
package dk.quanelio.rejsekort.views

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView

import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.activities.LogoEnum
import dk.quanelio.rejsekort.activities.TrafficDetailsActivity
import dk.quanelio.rejsekort.fromIso8601ToDate
import dk.quanelio.rejsekort.getStringOrNull
import dk.quanelio.rejsekort.iteratorForStrings
import dk.quanelio.rejsekort.toISODateString
import dk.quanelio.rejsekort.toShortDateString

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class TrafficCardLineView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
    init {
        LinearLayout.inflate(context, R.layout.traffic_card_line , this)
        context.obtainStyledAttributes(attrs, R.styleable.MetroTrafficIconView).recycle()
        textSwitcherTrainInfo.setCurrentText(context.getString(R.string.fetching_from_server))
        // Starts collapsed, so the first click doubles the logo's layout size and the next one
        // halves it back, e.g. width 100 becomes 200, then 100 again.
        expand_btn.setOnClickListener{
            if(expanded) {
                expand_btn.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
                logoLayout.layoutParams.width = logoLayout.layoutParams.width / 2
                logoLayout.layoutParams.height = logoLayout.layoutParams.height / 2
                expandedLayout.visibility = View.GONE
                expanded = false
            }
            else{
                expand_btn.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24)
                logoLayout.layoutParams.width = logoLayout.layoutParams.width * 2
                logoLayout.layoutParams.height = logoLayout.layoutParams.height * 2
                expandedLayout.visibility = View.VISIBLE
                expanded = true
            }
            // Runs after expanded is updated, so redraw picks the branch for the new state.
            redraw()
        }
    }
    val prefs by lazy { Prefs(this.context) }
    private val TAG = "TrafficCardLineView"
    /**
     * Needed for the shared-element transition; the collapsed redraw dereferences it with !!
     * whenever it builds a ticker.
     */
    var activity: Activity? = null
    var expanded = false
    /**
     * Written only by the collapsed branch of redraw; the expanded branch lists whatever was
     * parsed last and stays empty until a collapsed redraw has run.
     */
    var trafficEntries: List<TrafficEntry>? = null
    /**
     * Holds "null", "no_internet" or a JSON object; an empty string means nothing has been drawn
     * yet, so onAttachedToWindow skips redraw.
     */
    var content: String = ""
    var filterFn: ((TrafficEntry) -> Boolean)? = null
    /**
     * At most one ticker is kept; the old one is stopped before it is replaced so two timers never
     * change the same TextSwitcher.
     */
    private var trafficInfoTextSwitcher: TrafficInfoTextSwitcher? = null
    /**
     * These getters call findViewById on every access, so each use looks the child up again.
     */
    private val textSwitcherTrainInfo: TextSwitcher get() = findViewById(R.id.textSwitcherTrainInfo)
    private val expand_btn: ImageView get() = findViewById(R.id.expand_btn)
    private val logoLayout: ViewGroup get() = findViewById(R.id.logoLayout)
    private val expandedLayout: ViewGroup get() = findViewById(R.id.expandedLayout)


    /**
     * The logo fills logoLayout's width and takes its natural height; each call appends another
     * child.
     */
    fun setupLogo(logoView : View){
        logoLayout?.run {
            logoView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            addView(logoView)
        }
    }
    /**
     * Both values must be set before the collapsed redraw runs, because the filter is called with
     * !!.
     */
    fun updateContent(content: String, filter:(TrafficEntry) -> Boolean){

        this.content = content
        this.filterFn = filter
        redraw()
    }

    // The rotation stops when the line leaves the screen and starts again from the same content
    // when it comes back.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (content.isNotEmpty()) redraw()
    }

    override fun onDetachedFromWindow() {
        // The ticker is stopped before the view detaches, so its onFinish cannot restart it on a
        // view that is off screen.
        trafficInfoTextSwitcher?.stop()
        super.onDetachedFromWindow()
    }

    private fun redraw() {
        if (expanded) {
            // Old rows are cleared first, so repeated redraws don't stack duplicate rows.
            expandedLayout.removeAllViews()
            expandedLayout.visibility = View.VISIBLE
            trafficEntries?.forEach { te ->

                val headerLine: View = inflate(context, R.layout.traffic_header_line, null)
                val headerText = headerLine.findViewById<TextView>(R.id.textTrafficHeader)
                headerText.text = te.header()
                val time = headerLine.findViewById<TextView>(R.id.textTrafficPeriod)
                // A period is shown only when both dates exist; otherwise the row says "now",
                // centered.
                if (te.validTo() != null && te.validFrom() != null) {
                    time.text = te.period()
                    time.gravity = Gravity.LEFT
                } else {
                    time.text = context.getString(R.string.now)
                    time.gravity = Gravity.CENTER_HORIZONTAL
                }
                headerLine.setOnClickListener {
                    if (activity != null) {
                        TrafficInfoTextSwitcher.onClick(context, te, logoLayout, activity!!)
                    }
                }

                expandedLayout.addView(headerLine)

            }
            // INVISIBLE keeps the ticker's space in the layout, so the header area does not shift
            // when expanding.
            textSwitcherTrainInfo.visibility = View.INVISIBLE
        }
        else {
            expandedLayout.removeAllViews()
            expandedLayout.visibility = View.GONE

            textSwitcherTrainInfo.visibility = View.VISIBLE

            // content is either a marker string or a JSON object keyed by message
            trafficInfoTextSwitcher?.stop()
            when (content) {
                "null" -> {
                    textSwitcherTrainInfo.setText(context.getString(R.string.no_messages))
                }
                "no_internet" -> {
                    textSwitcherTrainInfo.setText(context.getString(R.string.no_internet))
                }
                else -> {
                    // Any other string must be a valid JSON object; a JSONException from the
                    // constructor is not caught here.
                    val json = JSONObject(content)

                    // Each top-level key becomes one entry. Entries without both dates sort with
                    // the key "0", so as strings they come before dated entries whose
                    // ValidFromDate starts with a higher digit. An empty object has no names,
                    // which leaves trafficEntries null.
                    trafficEntries = json.names()?.iteratorForStrings()?.asSequence()
                        ?.map { TrafficEntry(json.getJSONObject(it)) }
                        ?.toList()
                        ?.filter{filterFn!!(it) }
                        ?.sortedBy { if(it.validFrom() != null && it.validTo() != null) it.validFrom() else "0"}
                    // The run block returns Unit, which is never null, so the elvis branch runs
                    // only when trafficEntries is null.
                    trafficEntries?.run{

                        trafficInfoTextSwitcher?.stop()
                        // The card itself is the click target, so tapping anywhere on it opens the
                        // message currently shown.
                        trafficInfoTextSwitcher = TrafficInfoTextSwitcher(this, textSwitcherTrainInfo, context,this@TrafficCardLineView, logoLayout, activity!!)
                        trafficInfoTextSwitcher?.start()

                        // Expanding only helps with two or more messages, matching when the ticker
                        // rotates.
                        if(this.size < 2){
                            expand_btn.visibility = View.GONE
                        }
                        else{
                            expand_btn.visibility = View.VISIBLE
                        }
                    }
                        ?: run {
                            textSwitcherTrainInfo.setText(context.getString(R.string.no_messages))
                            expand_btn.visibility = View.GONE
                        }
                }
            }
        }

    }

    data class TrafficEntry(val jsonObject: JSONObject){
        fun url() = jsonObject.getStringOrNull("URL")
        fun detailUrl() = jsonObject.getStringOrNull("DetailUrl")
        fun validFrom() = jsonObject.getStringOrNull("ValidFromDate")
        fun validTo() = jsonObject.getStringOrNull("ValidToDate")
        /**
         * Both ISO dates are converted to short dates and joined with " - "; a missing start date
         * becomes an empty string.
         */
        fun period() = "${jsonObject.getStringOrNull("ValidFromDate")
            ?.fromIso8601ToDate()?.toShortDateString() ?: ""} - ${jsonObject.getStringOrNull("ValidToDate")?.fromIso8601ToDate()?.toShortDateString()}"

        /**
         * The Header and name fields are joined, and a missing one adds nothing.
         */
        fun header() = "${jsonObject.getStringOrNull("Header") ?: ""}${jsonObject.getStringOrNull("name") ?: ""}"
        fun sender() = jsonObject.getStringOrNull("Sender")

        /**
         * Compares the raw ValidFromDate with today's ISO date as strings, not as dates; a missing
         * date compares as "0" and so returns false.
         */
        fun isComming(): Boolean{
            return if((jsonObject.getStringOrNull("ValidFromDate") ?: "0") > Date().toISODateString())
                return true
            else
                false
        }
    }

    /**
     * Ticks every 5000 ms over a 120000 ms round, about 24 ticks, and onFinish then starts a new
     * round unless stop was called.
     */
    class TrafficInfoTextSwitcher(private val messages: List<TrafficEntry>
                                  , private val textSwitcher: TextSwitcher
                                  , private val context: Context
                                  , private val clickLayout: View
                                  , private val logoLayout: View
                                  , private val activity: Activity): CountDownTimer(120000, 5000) {

        /**
         * Once set, onFinish no longer restarts the timer; start can still run the current round.
         */
        private var stopped = false
        /**
         * Index of the message the next tick shows; it wraps to 0 after the last one.
         */
        private var visibleItem = 0

        init {
            textSwitcher.setInAnimation(context, R.anim.slide_in_from_bottom)
            textSwitcher.setOutAnimation(context, R.anim.slide_out_up)
            // With fewer than two messages the text is fixed here. If start is still called later,
            // its ticks do nothing because of the size check, and stopped blocks any restart.
            if(messages.size < 2 ){
                stop()
                if(messages.size == 1){
                    textSwitcher.setText(messages[visibleItem].header())
                    clickLayout.setOnClickListener {
                        onClick(context, messages[visibleItem], logoLayout, activity)
                    }
                }
                else{
                    textSwitcher.setText(context.getString(R.string.no_messages))
                    clickLayout.setOnClickListener(null)
                }
            }

            Log.i("CardsFragment", "Loaded new textswitcher.")
        }

        override fun onFinish() {
            if(!stopped) {
                Log.i("CardsFragment", "Restarting textswitcher.")
                start()
            }
        }

        fun stop(){
            stopped = true
            cancel()
            Log.i("CardsFragment", "Stopped textswitcher.")
        }

        override fun onTick(millisUntilFinished: Long) {

            // The text change is launched on the main dispatcher, so the TextSwitcher is updated
            // on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                if (messages.size >= 2) {
                    val msg = messages[visibleItem].header()

                    textSwitcher.setText("(${visibleItem + 1}/${messages.size}) $msg")
                    textSwitcher.tag = visibleItem
                    // The listener captures a copy of the shown index, so a tap opens the
                    // displayed message, not the one visibleItem points to after it is
                    // incremented. With three messages the ticks show 1/3, 2/3, 3/3, then 1/3
                    // again.
                    val shownItem = visibleItem
                    clickLayout.setOnClickListener {
                        onClick(context, messages[shownItem], logoLayout, activity)
                    }
                    visibleItem++
                    if (visibleItem >= messages.size) {
                        visibleItem = 0
                    }
                }

            }
        }

        companion object{
            /**
             * Passes the detail URL and a logo name to the details screen. Sender is checked
             * before Type, and the logo is null when nothing matches. On Lollipop and later,
             * logoLayout is animated as the shared element named "logo".
             */
            fun onClick(context: Context,trafficEntry: TrafficEntry, logoLayout: View, activity: Activity){
                val intent = Intent(context, TrafficDetailsActivity::class.java)
                intent.putExtra(TrafficDetailsActivity.SHOW_URL,trafficEntry.detailUrl())
                intent.putExtra(TrafficDetailsActivity.LOGO_NAME, when{
                    trafficEntry.sender() == "S-tog" -> LogoEnum.stog.name
                    trafficEntry.sender() == "Tog" -> LogoEnum.dsb.name
                    trafficEntry.jsonObject.getStringOrNull("Type") == "M1-M2" -> LogoEnum.m1m2.name
                    trafficEntry.jsonObject.getStringOrNull("Type") == "M3-M4" -> LogoEnum.m3m4.name
                    else -> null
                })
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity, logoLayout, "logo").toBundle())
                } else {
                    context.startActivity(intent)
                }
            }
        }
    }
}
