/*
 * Tests GolfExtension as the Karoo drives it. Robolectric creates the service, and the field is
 * started with a ViewConfig and a ViewEmitter that queues each RemoteViews frame; bonus actions
 * and broadcasts are sent to it. Frames are turned back into bitmaps and compared pixel for pixel
 * with what BoardPainter draws for the expected state. Any change to the field's size, bitmap
 * format or painter arguments shows up here. Every test starts from the board stored in
 * playableBoard and reads the game, tour and cursor straight from GameStore.
 */
package app.dalrovan.golf.extension

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import app.dalrovan.golf.Fixtures.board
import app.dalrovan.golf.Fixtures.card
import app.dalrovan.golf.Fixtures.context
import app.dalrovan.golf.Fixtures.idle
import app.dalrovan.golf.Fixtures.restart
import app.dalrovan.golf.MainActivity
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.game.GolfGame
import app.dalrovan.golf.ui.BoardPainter
import app.dalrovan.golf.ui.CardRain
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig
import io.hammerhead.karooext.models.ViewEvent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The Karoo extension's jobs, with the host's part done as the Karoo does it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GolfExtensionTest {

    /**
     * nextFrame waits on this queue, with a timeout, for the frames the field sends.
     */
    private val frames = LinkedBlockingQueue<RemoteViews>()
    /**
     * Set by the field through setCancellable; calling it stops the live view.
     */
    private var cancel: () -> Unit = {}
    private val emitter = object : ViewEmitter {
        override fun onNext(event: ViewEvent) {}
        override fun updateView(view: RemoteViews) { frames.put(view) }
        override fun setCancellable(cancellable: () -> Unit) { cancel = cancellable }
    }

    private val game get() = GameStore.game.value!!
    private val tour get() = GameStore.tour.value
    private val cursor get() = GameStore.cursor.value

    /**
     * Runs before every test, so each starts from this saved board at stage 1 with no results.
     */
    @Before
    fun playableBoard() {
        // 5 plays onto the 4, the 10 does not; two cards in the stock.
        restart(board(listOf(listOf(card(4)), listOf(card(9))), waste = card(3, 2), stock = listOf(card(9, 1), card(2, 3))))
    }

    /**
     * create() runs the service's onCreate as Android would.
     */
    private fun extension() = Robolectric.buildService(GolfExtension::class.java).create().get()

    /**
     * Returns null if no frame comes within 5 seconds, which also ends the frame sequence in the
     * live test.
     */
    private fun nextFrame(): Bitmap? {
        val views = frames.poll(5, TimeUnit.SECONDS) ?: return null
        // The frame's root must be an ImageView; otherwise the cast fails the test.
        val image = views.apply(context, FrameLayout(context)) as ImageView
        return (image.drawable as BitmapDrawable).bitmap
    }

    /** The board drawn as a field frame of [w] x [h] shows it. */
    private fun drawing(w: Int, h: Int, game: GolfGame, cursor: Int?, hud: BoardPainter.Hud?): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).also {
            // The expected image equals a frame only if the field paints with these same
            // arguments, down to CardRain(11) and the app's resources.
            BoardPainter.draw(Canvas(it), w.toFloat(), h.toFloat(), game, cursor, CardRain(11), hud, context.resources)
        }

    @Test
    fun theServiceLoadsTheGameAndOffersTheBoardField() {
        val extension = extension()
        assertEquals(listOf("golf-board"), extension.types.map { it.typeId })
        // The waste card is the one restart stored, so creating the service loaded the save.
        assertEquals(card(3, 2), game.wasteTop)
    }

    @Test
    fun thePreviewIsAFixedSampleDealWithoutTheTour() {
        extension().types.single().startView(context, ViewConfig(0 to 0, preview = true), emitter)
        val frame = nextFrame()!!
        assertEquals(478 to 642, frame.width to frame.height) // no size given: the default
        // The preview ignores the stored board: it equals a board from GolfGame.deal with
        // Random(7), drawn with no cursor and no HUD.
        assertTrue(frame.sameAs(drawing(478, 642, GolfGame.deal(random = Random(7)), null, null)))
    }

    @Test
    fun theLiveFieldRedrawsOnEveryChangeUntilCancelled() {
        extension().types.single().startView(context, ViewConfig(1200 to 600, preview = false), emitter)
        val first = nextFrame()!!
        // At most 450,000 pixels at 2:1 allows 948 by 474 (449,352 pixels) but not 950 by 475
        // (451,250), so the 1200 by 600 request is scaled down.
        assertTrue(first.width.toLong() * first.height <= 450_000L)
        assertEquals(2.0, first.width.toDouble() / first.height, 0.01)
        // Plays the 5 onto the 4, which should make the field redraw.
        GameStore.play(context, 0)
        val t = tour
        // A HUD with a run of 1 after the one play, with the rest taken from the tour as it now
        // stands.
        val hud = BoardPainter.Hud(t.stage, t.type, t.results, t.gc, 1, t.bestRun, false, false, null)
        val expected = drawing(first.width, first.height, game, cursor, hud)
        // Frames are read until 5 seconds pass with none; the check passes if any of them matches
        // the expected drawing.
        assertTrue(generateSequence { nextFrame() }.any { it.sameAs(expected) })
        // Drains leftover frames so that the final check sees only frames sent after cancel.
        while (frames.poll(300, TimeUnit.MILLISECONDS) != null) Unit
        cancel()
        GameStore.draw(context)
        // After cancel, a draw must produce no frame within a second.
        assertNull(frames.poll(1, TimeUnit.SECONDS))
    }

    private fun opened(): Intent? = shadowOf(context).nextStartedActivity

    /**
     * Unknown actions and broadcasts are reported under the KarooGolf tag.
     */
    private fun logged() = ShadowLog.getLogsForTag("KarooGolf").map { it.msg }

    @Test
    fun bonusActionsMoveTheCursorPlayOrDrawAdvanceAndOpenTheApp() {
        val extension = extension()
        // The cursor starts on column 0, whose 5 plays on the waste's 4.
        assertEquals(0, cursor) // on the playable 5
        extension.onBonusAction("golf-next"); assertEquals(1, cursor)
        // The cursor visits column 1 even though its 10 can't play; the empty columns 2 to 6 are
        // passed over on the way to the stock.
        extension.onBonusAction("golf-next"); assertEquals(GameStore.CURSOR_STOCK, cursor)
        // From the stock, the cursor wraps back to column 0.
        extension.onBonusAction("golf-next"); assertEquals(0, cursor)
        extension.onBonusAction("golf-play"); assertEquals(card(4), game.wasteTop)
        assertEquals(GameStore.CURSOR_STOCK, cursor) // nothing else plays: the stock
        extension.onBonusAction("golf-play"); assertEquals(card(9, 1), game.wasteTop)
        extension.onBonusAction("golf-deal"); assertEquals(1, tour.stage) // a live stage stays
        GameStore.concede(context)
        // Once the stage is conceded, deal moves on to stage 2.
        extension.onBonusAction("golf-deal"); assertEquals(2, tour.stage)
        extension.onBonusAction("golf-open")
        assertEquals(MainActivity::class.java.name, opened()!!.component!!.className)
        val before = game
        // An unknown action name is logged and leaves the game unchanged.
        extension.onBonusAction("golf-jump")
        assertTrue("unknown action golf-jump" in logged())
        assertEquals(before, game)
    }

    @Test
    fun broadcastsRunTheCommandNamedByDo() {
        // null sends the broadcast with no do extra; idle lets the receiver run before the
        // asserts.
        fun send(command: String?) {
            val intent = Intent().setClassName(context, GolfActionReceiver::class.java.name)
            context.sendBroadcast(if (command == null) intent else intent.putExtra("do", command))
            idle()
        }
        send("next"); assertEquals(1, cursor)
        send("next"); send("play"); assertEquals(card(9, 1), game.wasteTop) // a draw
        send("undo"); assertEquals(card(3, 2), game.wasteTop)
        // stage on a live stage does nothing, just like golf-deal.
        send("stage"); assertEquals(1, tour.stage)
        // Conceding records the two cards still on the board.
        send("concede"); assertEquals(listOf(2), tour.results)
        send("play"); assertEquals(2, tour.stage) // on a finished stage, play advances
        // Concedes stage 2; stage then advances to 3.
        send("concede"); send("stage"); assertEquals(3, tour.stage)
        send("open"); assertEquals(MainActivity::class.java.name, opened()!!.component!!.className)
        send("jump"); assertTrue("unknown broadcast jump" in logged())
        ShadowLog.clear()
        // A broadcast without do is ignored without even a log line.
        send(null); assertEquals(emptyList<String>(), logged())
    }
}
