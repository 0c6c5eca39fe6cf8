/*
 * The host example: Robolectric is this app's host here. It starts the stand-in servers, lets Robolectric create
 * the app's RejsekortApplication from the manifest and launch RejsekortActivity (the launcher activity) to resumed,
 * prints the texts on the screen, writes a screenshot to target/start.png and ends.
 * Run: mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dk.quanelio.rejsekort.activities.RejsekortActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        // Let the screen's network reads come back and their results reach the main thread.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val v = activity.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 480, 800)
        texts(v).forEach { println(it) }
        val b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        StandInServer.stop()
    }
}
