/*
 * Robolectric test of the main screen's traffic card against the server that StandInServer starts.
 * It waits for the four line views and checks their default messages. It then switches the card's
 * content through its toolbar menu, expands a line and opens a message's details. Next it empties
 * a list and stops the server to see the fallback texts, hides the card and restores it, and
 * checks that rotation ends once the activity is destroyed. The test edits the shared
 * TrafficMessages lists in place, so tearDown must put them back.
 */
package dk.quanelio.rejsekort.fragments

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.RejsekortActivity
import dk.quanelio.rejsekort.activities.TrafficDetailsActivity
import dk.quanelio.rejsekort.views.TrafficCardLineView
import dk.quanelio.rejsekort.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.TrafficMessages

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TrafficTest {

    /**
     * Runs even after a failed assertion, so the next test gets a stopped server and freshly
     * loaded lists, undoing the remove and clear done below.
     */
    @After
    fun tearDown() {
        StandInServer.stop()
        TrafficMessages.reload()
    }

    // The line's latest text: Robolectric's ViewAnimator keeps its own shown index, so TextSwitcher.setText always
    // writes its second view.
    private fun text(line: TrafficCardLineView) =
        (line.findViewById<TextSwitcher>(R.id.textSwitcherTrainInfo).getChildAt(1) as TextView).text.toString()

    /**
     * Headers of the entries the line holds, not the shown text; it throws through !! while
     * trafficEntries is still null, so use it only after a wait that sees entries.
     */
    private fun headers(line: TrafficCardLineView) = line.trafficEntries!!.map { it.header() }

    @Test
    fun trafficCardListsSwitchesHidesAndOpensDetails() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // Set before buildActivity, since setup() runs the activity's whole start at once.
        Prefs(app).apply { showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false }
        val controller = Robolectric.buildActivity(RejsekortActivity::class.java).setup()
        val activity = controller.get()
        // The lines are looked up only after the card appears, as findViewById gives null before
        // that.
        waitFor("the traffic card") { activity.findViewById<View>(R.id.strainTrafficInfoLine) != null }
        val strain = activity.findViewById<TrafficCardLineView>(R.id.strainTrafficInfoLine)
        val train = activity.findViewById<TrafficCardLineView>(R.id.dsbTrainTrafficInfoLine)
        val m12 = activity.findViewById<TrafficCardLineView>(R.id.m12TrainTrafficInfoLine)
        val m34 = activity.findViewById<TrafficCardLineView>(R.id.m34TrainTrafficInfoLine)

        // Default content: current and urgent messages of each line, rotating when there are two or more.
        waitFor("the messages") { m34.trafficEntries != null && text(strain).startsWith("(") }
        assertEquals(listOf("Linje F kører hvert 10. minut i aften", "Nedbrudt tog ved Valby St.: færre afgange på linje B og C"),
            headers(strain).sorted())
        assertEquals(2, headers(train).size)
        assertTrue(headers(m12).all { it.startsWith("M1 og M2") } && headers(m12).size == 2)
        assertEquals(app.getString(R.string.no_messages), text(m34))

        // The card's toolbar menu switches the content.
        val toolbar = activity.findViewById<Toolbar>(R.id.trafficInfoCardToolbar)
        // Kept by reference so the wait below can tell, with !==, that the metro line got new
        // content and not only strain.
        val metroShown = m12.content
        toolbar.menu.performIdentifierAction(R.id.show_urgent, 0)
        waitFor("urgent only") { text(strain).startsWith("Nedbrudt") && m12.content !== metroShown }
        assertEquals(listOf("Signalfejl ved Roskilde St.: forsinkelser og aflysninger"), headers(train))
        // Urgent mode retitles the toolbar as well.
        assertEquals(app.getString(R.string.urgent_changes_from_DSB), toolbar.title)
        toolbar.menu.performIdentifierAction(R.id.show_future, 0)
        waitFor("future only") { headers(strain) == listOf("Sporspærring ved Hillerød St.: togbusser på linje A") }
        // In future mode the metro line is GONE; it must return when current mode is picked.
        waitFor("metro hidden") { m12.visibility == View.GONE }
        toolbar.menu.performIdentifierAction(R.id.show_current, 0)
        waitFor("current only") { headers(train) == listOf("Sporarbejde mellem Odense St. og Fredericia St.: længere rejsetid") }
        waitFor("metro shown again") { m12.visibility == View.VISIBLE }

        // A line expands to its messages, and tapping one opens its details.
        toolbar.menu.performIdentifierAction(R.id.show_all, 0)
        // Back to all, the DSB train line holds both messages again, and expanding shows one row
        // for each.
        waitFor("all again") { train.trafficEntries!!.size == 2 }
        train.findViewById<View>(R.id.expand_btn).performClick()
        val rows = train.findViewById<android.view.ViewGroup>(R.id.expandedLayout)
        assertEquals(2, rows.childCount)
        // The row is found by its header, not by its position.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textTrafficHeader).text.startsWith("Signalfejl") }
        row.performClick()
        // Robolectric records the started intent rather than opening the screen, so the test
        // builds the details activity from it.
        val intent = shadowOf(activity).nextStartedActivity
        val details = Robolectric.buildActivity(TrafficDetailsActivity::class.java, intent).setup().get()
        val header = details.findViewById<TextView>(R.id.textViewTrafficHeader)
        waitFor("the details") { header.text.startsWith("Signalfejl") }
        val webView = details.findViewById<WebView>(R.id.webViewTrafficInfo)
        // The message body reaches the WebView through loadDataWithBaseURL, which the shadow
        // records.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("En signalfejl ved Roskilde St."))
        assertEquals(View.VISIBLE, webView.visibility)
        // A message that is gone from the store shows as removed.
        TrafficMessages.lists["dsbtrafficinfo"]!!.remove("tog-signalfejl-roskilde")
        // The same intent is reused, so only the store differs between the two details screens.
        val gone = Robolectric.buildActivity(TrafficDetailsActivity::class.java, intent).setup().get()
        waitFor("removed") { gone.findViewById<TextView>(R.id.textViewTrafficHeader).text == app.getString(R.string.message_is_removed) }

        // An empty list shows the no-messages text, a stopped stand-in the no-internet text.
        TrafficMessages.lists["dsbtrafficinfo"]!!.clear()
        // Content identity again shows that the metro line was reloaded and not left as it was.
        val metroBefore = m12.content
        toolbar.menu.performIdentifierAction(R.id.show_all, 0)
        waitFor("no messages") { text(strain) == app.getString(R.string.no_messages) && m12.content !== metroBefore }
        // The messages shown before stop rotating: the text stays after the 5 s tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(app.getString(R.string.no_messages), text(strain))
        // With the server down, the reload fails and both strain and the metro line show
        // no_internet instead of no_messages.
        StandInServer.stop()
        toolbar.menu.performIdentifierAction(R.id.show_all, 0)
        waitFor("no internet") { text(strain) == app.getString(R.string.no_internet) && text(m12) == app.getString(R.string.no_internet) }

        // "Hide card" hides it; the snackbar's undo brings it back.
        val cards = activity.findViewById<RecyclerView>(R.id.cardlist)
        toolbar.menu.performIdentifierAction(R.id.hide_card, 0)
        // Both the adapter and the saved Prefs flag are checked, so the hide is stored and not
        // only drawn.
        waitFor("hidden") { cards.adapter!!.itemCount == 0 && !Prefs(app).showTrafficInfoCard }
        // The snackbar's action uses the Material library's id and is searched for in the whole
        // window.
        val undoId = com.google.android.material.R.id.snackbar_action
        waitFor("the undo") { activity.window.decorView.findViewById<View>(undoId) != null }
        val undo = activity.window.decorView.findViewById<View>(undoId)
        // The undo action carries the platform's cancel label.
        assertEquals(app.getString(android.R.string.cancel), (undo as TextView).text)
        undo.performClick()
        waitFor("shown again") { cards.adapter!!.itemCount == 1 }

        // Closing the screen stops the rotation.
        StandInServer.start()
        toolbar.menu.performIdentifierAction(R.id.show_all, 0)
        waitFor("rotating again") { text(m12).startsWith("(") }
        val last = text(m12)
        // After destroy and six idle seconds the earlier text must still stand: no rotation step
        // ran after the screen closed.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(last, text(m12))
    }
}
