/*
 * Shows one traffic announcement by reading a path from the intent extras, fetching JSON from the
 * traffic server on the IO dispatcher, and rendering a date line and the message body into a
 * WebView styled for day or night mode. The header text starts as a fetching message, then becomes
 * the message header, a removed-message text or a no-connection text. The logo layout gets its
 * logo from the intent's logo name at creation. When no logo name was given, it is chosen from the
 * fetched JSON's type and sender. On API 22 and later that layout is the shared-element transition
 * target named "logo".
 */
package dk.quanelio.rejsekort.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.Slide
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.TRAFFIC_URL_PREFIX
import dk.quanelio.rejsekort.fromIso8601ToDate
import dk.quanelio.rejsekort.getStringOrNull
import dk.quanelio.rejsekort.toDateTimeString
import dk.quanelio.rejsekort.toISODateString
import dk.quanelio.rejsekort.views.MetroTrafficIconView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TrafficDetailsActivity : BaseRejsekortActivity() {

    /**
     * A new intent on a running instance reloads with a null logo name, so the logo is then picked
     * from the fetched JSON.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            loadAnnouncement(intent, null)
        }
    }

    companion object {
        /**
         * Intent extra keys: SHOW_URL is required (it is read with !! and a non-null cast), and
         * LOGO_NAME is optional but must match a LogoEnum constant name.
         */
        val SHOW_URL = "show_url"
        val LOGO_NAME = "logo_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content transitions must be requested before setContentView, so this comes first.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        setContentView(R.layout.activity_trafficinfo)
        // intent.extras!! throws if the activity starts without extras, and a LOGO_NAME that is
        // not a LogoEnum name makes valueOf throw IllegalArgumentException.
        val logoName = intent.extras!!.get(LOGO_NAME) as String?

        if (logoName != null) {
            setupLogo(LogoEnum.valueOf(logoName))
        }
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            val layout: LinearLayout = findViewById(R.id.traffic_logo_layout)
            // The shared name "logo" pairs this layout with the matching view of the launching
            // screen for the 300 ms ChangeBounds.
            layout.transitionName = "logo"
            val changeBounds = ChangeBounds().apply {
                duration = 300
            }
            window.sharedElementEnterTransition = changeBounds
            window.sharedElementExitTransition = changeBounds
            window.sharedElementReturnTransition = changeBounds

            val slide = Slide().apply {
                duration = 300
                // The action bar container is excluded so that only the content slides.
                excludeTarget(findViewById<View>(R.id.action_bar_container), true)
            }
            window.enterTransition = slide
            window.exitTransition = slide
        }
        loadAnnouncement(intent, logoName)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        showHideAds()
        super.onCreate(savedInstanceState)
    }


    private fun loadAnnouncement(intent: Intent, logoName: String?) {
        val showUrl = intent.extras!!.get(SHOW_URL) as String
        // For example, a SHOW_URL of "abc" gives "$TRAFFIC_URL_PREFIX/abc".
        val url = "$TRAFFIC_URL_PREFIX/$showUrl"
        Log.i("TrafficDetailsActivity", "About to fetch trafficinfo from '$url'")
        val header: TextView = findViewById(R.id.textViewTrafficHeader)
        header.text = getString(R.string.fetching_from_server)
        val webView: WebView = findViewById(R.id.webViewTrafficInfo)
        webView.visibility = View.INVISIBLE
        // The coroutine runs on Main so the view updates are allowed, and only the network read is
        // moved to Dispatchers.IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val responseText = withContext(Dispatchers.IO) {
                    val con = URL(url)
                            .openConnection() as HttpURLConnection
                    // Any status other than 200 yields the literal text "null", which below is
                    // shown as a removed message, as is a 200 body that is exactly "null".
                    if (con.responseCode == 200) {
                        con.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        "null"
                    }
                }
                if (responseText == "null") {
                    val header: TextView = findViewById(R.id.textViewTrafficHeader)
                    header.text = getString(R.string.message_is_removed)
                    val webView: WebView = findViewById(R.id.webViewTrafficInfo)
                    webView.visibility = View.INVISIBLE
                    return@launch
                }

                // Parse errors here and network exceptions above both land in the catch, which
                // shows the no-internet text.
                val json = JSONObject(responseText)
                val type = json.getStringOrNull("Type")
                val trafficHeader = json.getStringOrNull("Header")

                val header: TextView = findViewById(R.id.textViewTrafficHeader)
                // If Header is absent, the Type is used, so Type "M1-M2" gives "Metro M1-M2".
                header.text = trafficHeader ?: "Metro $type"

                val isNight = if (this@TrafficDetailsActivity?.resources != null && this@TrafficDetailsActivity.resources.configuration != null && this@TrafficDetailsActivity.resources.configuration.uiMode != null) {
                    // uiMode is masked with UI_MODE_NIGHT_MASK, and the result counts as night
                    // only when it equals UI_MODE_NIGHT_YES.
                    this@TrafficDetailsActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                } else {
                    false
                }

                // Body text is white at night and black otherwise, and the WebView background is
                // made transparent below so the screen's own background shows through.
                val css = """<head>
<style>
body
{
color:${if (isNight) "white" else "black"};
}
</style>
</head>"""
                // The "Modtaget" line shows FirstSeen, and the "Fra" line with ValidFromDate is
                // left out whenever hideFromLine returns true.
                val html = css +
                        "<h6><i>Modtaget ${json.getStringOrNull("FirstSeen")?.fromIso8601ToDate()?.toDateTimeString()}</i></h6>" +
                        if (hideFromLine(json)) "" else "<h5>Fra ${json.getStringOrNull("ValidFromDate")?.fromIso8601ToDate()?.toDateTimeString()}</h5>"
                webView.settings.defaultTextEncodingName = "utf-8"
                // Body is inserted as HTML as it is, only the fallback "name" text has newlines
                // turned into <br/>, and relative links resolve against the given base URL.
                webView.loadDataWithBaseURL(
                        "https://dsb.dk",

                        html + (json.getStringOrNull("Body")
                                ?: json.getStringOrNull("name")?.replace("\n", "<br/>")),
                        "text/html",
                        "utf-8",
                        null
                )
                webView.setBackgroundColor(Color.TRANSPARENT)
                webView.visibility = View.VISIBLE
                // The JSON decides the logo only when no logo name came with the intent, so a logo
                // set in onCreate is kept.
                if (logoName == null) {
                    setupLogo(json.getLogoEnum())
                }
            } catch (e: Exception) {
                val header: TextView = findViewById(R.id.textViewTrafficHeader)
                header.text = getString(R.string.no_internet)
                val webView: WebView = findViewById(R.id.webViewTrafficInfo)
                webView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Returns false, which shows the "Fra" line, only when ValidFromDate is present and sorts at
     * or after today's ISO date string; a missing or earlier value hides the line, since the
     * string comparison is lexicographic.
     */
    fun hideFromLine(message: JSONObject): Boolean {
        if (message.getStringOrNull("ValidFromDate") != null) {
            if ((message.getStringOrNull("ValidFromDate") ?: "0").compareTo(Date().toISODateString()) >= 0) {
                return false
            }
        }
        return true
    }

    /**
     * Builds a fresh view per call: a plain ImageView for dsb and stog, or a MetroTrafficIconView
     * with two line labels for each metro pair.
     */
    private fun setupLogo(logo: LogoEnum) {
        when (logo) {
            LogoEnum.dsb -> {
                val imageView = ImageView(this)
                imageView.setImageDrawable(imageView.resources.getDrawable(R.drawable.dsb_logo))
                setupLogo(imageView)
            }
            LogoEnum.stog -> {
                val imageView = ImageView(this)
                imageView.setImageDrawable(imageView.resources.getDrawable(R.drawable.stog_logo))
                setupLogo(imageView)
            }
            LogoEnum.m1m2 -> {
                val m1m2LogoView = MetroTrafficIconView(this, "M1", "M2", R.drawable.metro_m1_m2)
                setupLogo(m1m2LogoView)
            }
            LogoEnum.m3m4 -> {
                val m3m4LogoView = MetroTrafficIconView(this, "M3", "M4", R.drawable.metro_m3_m4)
                setupLogo(m3m4LogoView)
            }
        }
    }


    /**
     * The layout is emptied first so that repeated calls from onCreate, after a fetch or from
     * onNewIntent replace the logo instead of stacking views.
     */
    private fun setupLogo(logoView: View) {
        val logoLayout = findViewById<LinearLayout>(R.id.traffic_logo_layout)
        logoLayout?.removeAllViews()
        val layout = findViewById<LinearLayout>(R.id.traffic_logo_layout)
        layout?.let {
            logoView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            it.addView(logoView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // finishAfterTransition on API 21 and later runs the return transition before
                // closing.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAfterTransition()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
