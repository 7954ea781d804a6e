/*
 * Runs the extension under Robolectric the way the Karoo host would and prints what it does,
 * checking little beyond a frame arriving when one is saved. The emitter puts every RemoteViews
 * the field sends into a queue: saveFrame takes one frame and renders it to a PNG, while report
 * drains the rest and only counts them. The host test drives the preview, then the live view, then
 * bonus actions, then broadcasts, calling report after each step so each printed block shows only
 * what that step caused.
 */
package app.dalrovan.golf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.FrameLayout
import android.widget.RemoteViews
import app.dalrovan.golf.extension.GolfActionReceiver
import app.dalrovan.golf.extension.GolfExtension
import app.dalrovan.golf.game.GameStore
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig
import io.hammerhead.karooext.models.ViewEvent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Does the Karoo host's part, and no more: creates the extension service as Android does, shows
 * its data field in preview and live (each frame saved as a PNG under target/), sends its bonus
 * actions and broadcasts to GolfActionReceiver, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KarooHost {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A blocking queue lets saveFrame and report wait, with a timeout, for frames the field sends
     * after startView returns.
     */
    private val frames = LinkedBlockingQueue<RemoteViews>()
    /**
     * A running total across all reports, so each printed count includes the frames from earlier
     * steps.
     */
    private var frameCount = 0
    /**
     * Holds the hook from the latest startView; calling it stops that view before the next one
     * starts and at the end of the test.
     */
    private var cancel: () -> Unit = {}

    private val emitter = object : ViewEmitter {
        override fun onNext(event: ViewEvent) = println("event $event")
        override fun updateView(view: RemoteViews) { frames.put(view) }
        override fun setCancellable(cancellable: () -> Unit) { cancel = cancellable }
    }

    @Test
    fun host() {
        val extension = Robolectric.buildService(GolfExtension::class.java).create().get()
        val field = extension.types.single()
        println("extension ${extension.extension} ${extension.version} offers ${extension.types.map { it.typeId }}")

        // The preview frame is saved and its view cancelled before the live view starts, so
        // preview and live frames never mix in the queue.
        field.startView(app, ViewConfig(478 to 642, preview = true), emitter)
        saveFrame("preview")
        cancel()

        field.startView(app, ViewConfig(800 to 800, preview = false), emitter)
        saveFrame("live")
        report()
        // golf-unknown has no action behind it; its report shows how the extension treats a name
        // it doesn't know.
        for (action in listOf("golf-next", "golf-play", "golf-deal", "golf-open", "golf-unknown")) {
            println("bonus action $action")
            extension.onBonusAction(action)
            report()
        }
        // jump isn't a command, and null sends the intent with no do extra at all.
        for (command in listOf("next", "play", "undo", "stage", "concede", "open", "jump", null)) {
            println("broadcast do=$command")
            val intent = Intent().setClassName(app, GolfActionReceiver::class.java.name)
            app.sendBroadcast(if (command == null) intent else intent.putExtra("do", command))
            report()
        }
        cancel()
    }

    /** Prints the log lines, the started activity and the frames since the last report. */
    private fun report() {
        // Runs the work posted to the main looper first, so the logs, the activity start and the
        // frames below include what the step triggered.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowLog.getLogsForTag("KarooGolf").forEach { println("  log ${it.msg}") }
        // Cleared so that the next report prints only its own step's lines.
        ShadowLog.clear()
        // nextStartedActivity removes the intent it returns, so an activity is printed only by the
        // step that started it.
        shadowOf(app).nextStartedActivity?.let { println("  started ${it.component?.className}") }
        // Keeps polling until 300 ms pass with no frame, counting each one received; a step that
        // redraws twice adds two.
        while (frames.poll(300, TimeUnit.MILLISECONDS) != null) frameCount++
        val game = GameStore.game.value!!
        println("  ${game.cardsLeft} left, ${game.stockLeft} in stock, waste top ${game.wasteTop}, " +
            "cursor ${GameStore.cursor.value}, ${GameStore.tour.value}, $frameCount frames redrawn")
    }

    private fun saveFrame(name: String) {
        // Waits up to 10 seconds; if no frame arrives, the test fails with the frame's name.
        val views = frames.poll(10, TimeUnit.SECONDS) ?: error("no $name frame")
        // apply inflates the RemoteViews into a real view, with the FrameLayout as its parent.
        val view = views.apply(app, FrameLayout(app))
        // Both measure specs of 0 are UNSPECIFIED, so the view takes its own preferred size.
        view.measure(0, 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val file = File("target", "karoo-$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${bmp.width}x${bmp.height})")
    }
}
