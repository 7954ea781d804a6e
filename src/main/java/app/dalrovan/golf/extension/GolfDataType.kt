/*
 * Renders the golf board as a Karoo data field. startView first turns off the graph and stream
 * text, then either draws one fixed sample deal for previews or collects the GameStore flows and
 * sends a new view on each change. render paints the board with BoardPainter into an RGB_565
 * bitmap, adds a HUD from the tour and run, and wraps the bitmap in RemoteViews. fieldSize chooses
 * the bitmap size from the view config and shrinks it so its area stays within MAX_PIXELS. The
 * same CardRain goes into every frame.
 */
package app.dalrovan.golf.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.widget.RemoteViews
import app.dalrovan.golf.R
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.game.GolfGame
import app.dalrovan.golf.ui.BoardPainter
import app.dalrovan.golf.ui.CardRain
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ShowCustomStreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * A `DATATYPE` field (`dataTypeId: "golf-board"`) that draws the whole board
 * as a bitmap, scaled down when the view would exceed [MAX_PIXELS].
 */
class GolfDataType(extension: String) :
    DataTypeImpl(extension, TYPE_ID) {

    companion object {
        const val TYPE_ID = "golf-board"
        private const val TAG = "KarooGolf"
        /**
         * Fallback size for a dimension that the config reports as zero or negative; 478 by 642 is
         * 306,876 pixels, under the cap.
         */
        private const val DEFAULT_W = 478
        private const val DEFAULT_H = 642
        /** Upper bound on the pixels of the rendered bitmap. */
        private const val MAX_PIXELS = 450_000L
    }

    /** Fixed-seed rain shared by every rendered frame. */
    private val stillRain = CardRain(11)

    override fun startView(
        context: Context,
        config: ViewConfig,
        emitter: ViewEmitter,
    ) {
        Log.d(TAG, "startView config=$config")
        // The job runs on the IO dispatcher, and the cancellable set below stops it, ending the
        // collect, when the view goes away.
        val job = CoroutineScope(Dispatchers.IO).launch {
            // The field shows only the board, no graph or stream state text.
            emitter.onNext(UpdateGraphicConfig(showGraph = false))
            emitter.onNext(ShowCustomStreamState(message = "", color = null))
            if (config.preview) {
                // Preview draws a fixed sample deal instead of the live game.
                emitter.updateView(render(context, GolfGame.deal(random = Random(7)), null, config))
                return@launch
            }
            GameStore.ensureLoaded(context)
            // Redraw whenever the game, cursor, tour or run changes.
            combine(
                GameStore.game, GameStore.cursor, GameStore.tour, GameStore.run,
            ) { game, cursor, tour, run -> Frame(game, cursor, tour, run) }
                .collect { f ->
                    val g = f.game ?: return@collect
                    // An emission with no game sends nothing, so the field keeps its last bitmap.
                    emitter.updateView(render(context, g, f, config))
                }
        }
        emitter.setCancellable { job.cancel() }
    }

    private fun render(
        context: Context,
        game: GolfGame,
        frame: Frame?,
        config: ViewConfig,
    ): RemoteViews {
        val (w, h) = fieldSize(config)
        // RGB_565 uses two bytes per pixel, so the MAX_PIXELS cap bounds the bitmap at about
        // 900,000 bytes.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val t = frame?.tour
        // No HUD for the preview or when there is no tour.
        val hud = if (frame != null && t != null) {
            BoardPainter.Hud(
                stage = t.stage,
                type = t.type,
                results = t.results,
                gc = t.gc,
                run = frame.run,
                bestRun = t.bestRun,
                stageFinished = t.stageFinished,
                tourFinished = t.tourFinished,
                lastResult = t.lastResult,
            )
        } else {
            null
        }
        BoardPainter.draw(
            Canvas(bmp), w.toFloat(), h.toFloat(), game,
            cursor = frame?.cursor,
            rain = stillRain,
            hud = hud,
            res = context.resources,
        )
        return RemoteViews(context.packageName, R.layout.golf_field).apply {
            setImageViewBitmap(R.id.board, bmp)
        }
    }

    private fun fieldSize(config: ViewConfig): Pair<Int, Int> {
        var w = config.viewSize.first.takeIf { it > 0 } ?: DEFAULT_W
        var h = config.viewSize.second.takeIf { it > 0 } ?: DEFAULT_H
        val px = w.toLong() * h
        if (px > MAX_PIXELS) {
            // Scaling both sides by the square root keeps the aspect ratio while the area falls to
            // the cap. For example, 600 by 800 is 480,000 pixels, which gives a scale of about
            // 0.968 and a size of 580 by 774, or 448,920 pixels.
            val scale = sqrt(MAX_PIXELS.toDouble() / px)
            w = (w * scale).toInt().coerceAtLeast(1)
            h = (h * scale).toInt().coerceAtLeast(1)
        }
        return w to h
    }

    /**
     * One combined emission of the four flows; game is null until a game exists, and tour is null
     * when there is no tour, which drops the HUD.
     */
    private class Frame(
        val game: GolfGame?,
        val cursor: Int?,
        val tour: GameStore.Tour?,
        val run: Int,
    )
}
