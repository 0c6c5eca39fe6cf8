/*
 * Fetches traffic messages for S-tog, DSB trains and two Metro line pairs and feeds them into four
 * traffic card line views found in the holder's item view. fetchTrafficInfo runs on the main
 * dispatcher and suspends while fetchTrafficData downloads text on the IO dispatcher. Each
 * downloaded payload is handed unchanged to two card lines, and each line gets its own filter. The
 * card lines get their logos and the activity while the holder is built, so fetchTrafficInfo is
 * called afterwards. The Prefs content setting picks which DSB entries pass and whether the Metro
 * lines are fetched at all.
 */
package dk.quanelio.rejsekort.fragments

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.Prefs.TrafficInfoContent.SHOW_ONLY_CURRENT
import dk.quanelio.rejsekort.Prefs.TrafficInfoContent.SHOW_ONLY_FUTURE
import dk.quanelio.rejsekort.Prefs.TrafficInfoContent.SHOW_ONLY_URGENT
import dk.quanelio.rejsekort.Prefs.TrafficInfoContent.SHOW_URGENT_CURRENT
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.TRAFFIC_URL_PREFIX
import dk.quanelio.rejsekort.getStringOrNull
import dk.quanelio.rejsekort.isNetworkConnected
import dk.quanelio.rejsekort.toISODateString
import dk.quanelio.rejsekort.views.MetroTrafficIconView
import dk.quanelio.rejsekort.views.TrafficCardLineView
import dk.quanelio.rejsekort.views.TrafficCardLineView.TrafficEntry
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrafficInfoView(context: Context, val activity: Activity) : View(context) {

    val TAG = "TrafficInfoView"
    var trafficInfoViewHolder: TrafficInfoViewHolder? = null

    class TrafficInfoViewHolder(trafficCardItemView: View, activity: Activity) : RecyclerView.ViewHolder(trafficCardItemView) {

        /**
         * Created on first access, which happens inside the filters of fetchTrafficInfo.
         */
        private val prefs: Prefs by lazy { Prefs(trafficCardItemView.context) }
        /**
         * Returns the response body, or the string "no_internet" both when offline and when any
         * exception is thrown. Callers get that string as content, not as an error.
         */
        private suspend fun fetchTrafficData(urlRefPath: String): String {
            val noInternet = "no_internet"
            return if (!context.isNetworkConnected()) {
                noInternet
            } else try {
                // The blocking connection and read run on the IO dispatcher, so the
                // main-dispatcher caller only suspends.
                withContext(Dispatchers.IO) {
                    val url = URL("$TRAFFIC_URL_PREFIX/$urlRefPath")
                    url.openConnection().getInputStream().bufferedReader().use { it.readText() }
                }
            } catch (e: Exception) {
                noInternet
            }
        }

        fun fetchTrafficInfo() {
            // Launched on the main dispatcher so that the updateContent calls and visibility
            // changes happen on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                /** Fetch DSB Traffic Info **/
                fun trafficFilter(entry: TrafficEntry, sender: String) : Boolean {
                    // The dates are compared as plain strings, character by character. A missing
                    // ValidFromDate becomes "0", which sorts before any value starting with a
                    // higher digit. Such an entry counts as already valid, so it never passes
                    // SHOW_ONLY_FUTURE.
                    val now = Date().toISODateString()
                    val sameSender = entry.jsonObject.getStringOrNull("Sender") == sender
                    return if (sameSender) {
                        val validFrom = entry.jsonObject.getStringOrNull("ValidFromDate") ?: "0"
                        // The when covers all four settings. CURRENT and URGENT split the valid
                        // entries on the Urgent flag, and URGENT_CURRENT keeps both halves.
                        when (prefs.trafficInfoContent) {
                            SHOW_ONLY_CURRENT -> validFrom <= now && !entry.jsonObject.optBoolean("Urgent")
                            SHOW_ONLY_FUTURE -> validFrom > now
                            SHOW_ONLY_URGENT -> validFrom <= now && entry.jsonObject.optBoolean("Urgent")
                            SHOW_URGENT_CURRENT -> validFrom <= now
                        }
                    } else false

                }

                // One download serves both DSB lines, which differ only in the Sender value they
                // accept.
                val dsbTrainInfo = fetchTrafficData("dsbtrafficinfo/current/all")
                strainTrafficCardLine.updateContent(dsbTrainInfo) { trafficEntry -> trafficFilter(trafficEntry, "S-tog") }
                dsbTrainTrafficCardLine.updateContent(dsbTrainInfo) { trafficEntry -> trafficFilter(trafficEntry, "Tog") }

                /** Fetch Metro Traffic Info **/
                if (prefs.trafficInfoContent == SHOW_ONLY_FUTURE) {
                    // The Metro filters ignore dates, so in future-only mode the Metro lines are
                    // hidden and never fetched.
                    m12TrainTrafficCardLine.visibility = View.GONE
                    m34TrainTrafficCardLine.visibility = View.GONE
                    return@launch
                }
                val metroInfo = fetchTrafficData("metrotrafficinfo/current/all")
                // The Metro entries are split by the Type field alone. The content setting plays
                // no part.
                m12TrainTrafficCardLine.updateContent(metroInfo) { trafficEntry ->
                    trafficEntry.jsonObject.getStringOrNull("Type") == "M1-M2"
                }
                m34TrainTrafficCardLine.updateContent(metroInfo) { trafficEntry ->
                    trafficEntry.jsonObject.getStringOrNull("Type") == "M3-M4"
                }
                // Visibility is set again because an earlier call in future-only mode may have
                // hidden these lines.
                m12TrainTrafficCardLine.visibility = View.VISIBLE
                m34TrainTrafficCardLine.visibility = View.VISIBLE
            }
        }

        /**
         * Used by fetchTrafficData for its connectivity check.
         */
        val context = trafficCardItemView.context
        /**
         * Each card line gets a fitted logo and the activity reference when the holder is
         * constructed.
         */
        val strainTrafficCardLine: TrafficCardLineView = trafficCardItemView.findViewById<TrafficCardLineView>(R.id.strainTrafficInfoLine).apply {
            setupLogo(ImageView(trafficCardItemView.context).apply {
                setImageDrawable(resources.getDrawable(R.drawable.stog_logo))
                scaleType = ImageView.ScaleType.FIT_CENTER
            })
            this.activity = activity
        }
        val dsbTrainTrafficCardLine: TrafficCardLineView = trafficCardItemView.findViewById<TrafficCardLineView>(R.id.dsbTrainTrafficInfoLine).apply {
            setupLogo(ImageView(trafficCardItemView.context).apply {
                setImageDrawable(resources.getDrawable(R.drawable.dsb_logo))
                scaleType = ImageView.ScaleType.FIT_CENTER
            })
            this.activity = activity
        }
        val m12TrainTrafficCardLine: TrafficCardLineView = trafficCardItemView.findViewById<TrafficCardLineView>(R.id.m12TrainTrafficInfoLine).apply {
            setupLogo(MetroTrafficIconView(trafficCardItemView.context, "M1", "M2", R.drawable.metro_m1_m2))
            this.activity = activity
        }
        val m34TrainTrafficCardLine: TrafficCardLineView = trafficCardItemView.findViewById<TrafficCardLineView>(R.id.m34TrainTrafficInfoLine).apply {
            setupLogo(MetroTrafficIconView(trafficCardItemView.context, "M3", "M4", R.drawable.metro_m3_m4))
            this.activity = activity
        }
        /**
         * The toolbar is looked up only when first used.
         */
        val toolbar: Toolbar by lazy { trafficCardItemView.findViewById<View>(R.id.trafficInfoCardToolbar) as Toolbar }
    }
}
