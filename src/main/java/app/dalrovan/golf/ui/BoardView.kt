package app.dalrovan.golf.ui

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import app.dalrovan.golf.game.GolfGame

/**
 * Custom-drawn play-space canvas. Owns hit-testing and the frame clock for the win
 * animation; all geometry/paint lives in [BoardPainter].
 *
 * Callbacks let the host own the mutable game state.
 */
class BoardView(context: Context) : View(context) {

    // Setting a fresh game repaints, so the host only has to swap `game` to start the next one.
    var game: GolfGame? = null
        set(value) { field = value; invalidate() }

    // Host-owned HUD; null leaves the stage-finished check to the game's win state.
    var hud: BoardPainter.Hud? = null
        set(value) { field = value; invalidate() }

    /**
     * Zero means no previous rain frame, so the first won frame advances the rain by zero seconds.
     */
    private var lastFrameNanos = 0L

    /**
     * Set by the last draw; null before the first frame, so touches then are not consumed.
     */
    private var layoutRects: BoardPainter.Layout? = null

    var onPlayColumn: (Int) -> Unit = {}   // attempt to play the top card of this column
    var onDrawFromStock: () -> Unit = {}   // attempt to draw from the stock
    var onNextStage: () -> Unit = {}       // advance after a win / stage clear

    private val rain = CardRain()

    init {
        setBackgroundColor(BoardPainter.TABLE)
        // Being clickable makes the base handler claim ACTION_DOWN, so this view also receives the
        // matching ACTION_UP.
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        layoutRects = BoardPainter.draw(canvas, width.toFloat(), height.toFloat(), g, rain = rain, hud = hud, res = resources)
        // Animate the victory rain whenever the current board is won.
        if (g.won) {
            val now = System.nanoTime()
            val dt = if (lastFrameNanos == 0L) 0f else (now - lastFrameNanos) / 1_000_000_000f
            lastFrameNanos = now
            // Capped at 50 ms so a stalled frame, say 400 ms, doesn't throw the flakes far in one
            // step.
            rain.advance(dt.coerceIn(0f, 0.05f))
            // Keeps frames coming for as long as the board stays won.
            postInvalidateOnAnimation()
        } else {
            // Cleared so the next win doesn't measure its first step from a stale timestamp.
            lastFrameNanos = 0L
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return super.onTouchEvent(event)
        val rects = layoutRects ?: return false
        val g = game ?: return false
        val x = event.x
        val y = event.y

        // Once the stage is finished, any tap advances to the next stage.
        if (hud?.stageFinished ?: g.won) {
            onNextStage()
            performClick()
            return true
        }

        if (rects.stock.contains(x, y)) {
            // Only draw when the stock isn't empty; the tap is consumed either way.
            if (g.stock.isNotEmpty()) { onDrawFromStock(); performClick() }
            return true
        }
        // Forgiving hit test: each column rect is padded a little on every side; the first
        // column that contains the touch takes it.
        val hMargin = 4f
        val vMargin = 8f                                       // generous vertical catch
        for ((idx, r) in rects.columns.withIndex()) {
            if (x >= r.left - hMargin && x <= r.right + hMargin &&
                y >= r.top - vMargin && y <= r.bottom + vMargin
            ) {
                // An unplayable column still swallows the tap.
                if (g.canPlay(idx)) { onPlayColumn(idx); performClick() }
                return true
            }
        }
        // Taps outside every target are consumed too.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

}
