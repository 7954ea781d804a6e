/*
 * Builds the whole golf screen in code and connects it to GameStore: the board's tap callbacks and
 * the bottom-bar buttons call GameStore actions, while onStart combines the game, tour and run
 * flows and repaints the board, stats line and buttons on each change. Every view is created in
 * onCreate before either the intro or the game screen is shown, so the collector started in
 * onStart can always touch them. onStop dismisses any open concede dialog and cancels the
 * collector. The next onStart starts a new one.
 */
package app.dalrovan.golf

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.ui.BoardPainter
import app.dalrovan.golf.ui.BoardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Grand Tour Golf. The board, the stats line and the bottom bar are all
 * built in code.
 */
class MainActivity : Activity() {

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }

    private lateinit var board: BoardView
    private lateinit var stats: TextView
    private lateinit var stageButton: Button
    private lateinit var undoButton: Button
    private lateinit var root: LinearLayout
    /**
     * Kept so a second concede request or onStop can dismiss the dialog that is already open.
     */
    private var concedeDialog: AlertDialog? = null
    /**
     * Null between onStop and onStart; each start creates a fresh scope.
     */
    private var scope: CoroutineScope? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val ctx: Context = this
        // Called before any view or callback that reads GameStore is built.
        GameStore.ensureLoaded(ctx)

        // Each callback passes this activity as the context on every call rather than capturing
        // GameStore state.
        board = BoardView(ctx).apply {
            onPlayColumn = { col -> GameStore.play(ctx, col) }
            onDrawFromStock = { GameStore.draw(ctx) }
            onNextStage = { GameStore.advance(ctx) }
        }

        stats = TextView(ctx).apply {
            setTextColor(0xFF9FC4B4.toInt())
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, dp(2), 0, dp(2))
        }

        // Starts blank until the first emission in onStart sets its label. On a tap it reads the
        // tour state at that moment: a finished stage advances, and a live one asks for
        // confirmation first.
        stageButton = button("") {
            if (GameStore.tour.value.stageFinished) GameStore.advance(ctx) else confirmConcede()
        }
        undoButton = button("Undo") { GameStore.undo(ctx) }
        // Only swaps the content view; root stays built, so the intro's dismiss button can put it
        // back unchanged.
        val infoButton = button("?") { setContentView(introView("Back to the game")) }

        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(6), 0, dp(6), dp(6))
            addView(infoButton, LinearLayout.LayoutParams(dp(40), dp(46)).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })
            addView(stageButton, barParams(1.4f))
            addView(undoButton, barParams(1f))
        }

        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BoardPainter.TABLE)
            // Zero height with weight 1 lets the board take all the height left after the stats
            // line and bar wrap their content.
            addView(board, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(stats, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))
        }

        // First launch greets you with the rules instead of an empty board.
        setContentView(if (GameStore.introSeen(ctx)) root else introView("Roll out"))
    }

    // MARK: - Intro / how to play

    /**
     * The tour needs explaining once; "?" brings this screen back.
     * The dismiss button's label tells you where it drops you.
     */
    private fun introView(dismissLabel: String): View {
        val ctx: Context = this
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(8))
            addView(introText("Grand Tour Golf", 21f, Color.WHITE, bottom = dp(1)))
            addView(introText("Solitaire Golf, as a 21-stage tour", 13f, 0xFF9FC4B4.toInt(), bottom = dp(16)))

            addView(introHeading("PLAY"))
            addView(introBullets(
                "Tap a column's bottom card",
                "Plays if 1 higher or lower",
                "A and K are neighbours",
                "Stuck? Tap the deck"
            ))
            addView(introHeading("THE TOUR"))
            addView(introBullets(
                "21 stages, one deal each",
                "Clear the board = stage win",
                "Cards left = time lost",
                "Lowest total wins"
            ))
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BoardPainter.TABLE)
        }
        // The weighted ScrollView absorbs extra height, so the dismiss button stays pinned below
        // even when the rules overflow.
        card.addView(ScrollView(ctx).apply { addView(body) }, LinearLayout.LayoutParams(MATCH, 0, 1f))
        card.addView(button(dismissLabel) {
            // Runs on every dismiss, including when the intro was reopened with "?".
            GameStore.markIntroSeen(this)
            setContentView(root)
        }, LinearLayout.LayoutParams(MATCH, dp(46)).apply { setMargins(dp(20), dp(4), dp(20), dp(12)) })
        return card
    }

    private fun introHeading(text: String) = introText(text, 12f, BoardPainter.INTRO_ACCENT, bottom = dp(6))

    /**
     * Each line gets a middle-dot prefix and lines are joined with newlines, so four bullets
     * become one four-line TextView.
     */
    private fun introBullets(vararg lines: String): TextView =
        introText(lines.joinToString("\n") { "\u00b7  $it" }, 13.5f, 0xFFE4EFE8.toInt(), bottom = dp(18))

    private fun introText(text: String, sp: Float, color: Int, bottom: Int) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        textSize = sp
        setLineSpacing(dp(3).toFloat(), 1.12f)
        setPadding(0, 0, 0, bottom)
    }

    override fun onStart() {
        super.onStart()
        // Repaint whenever the game, the tour or the run changes.
        val state = combine(GameStore.game, GameStore.tour, GameStore.run) { g, t, drawn -> Triple(g, t, drawn) }
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        scope?.launch {
            // collectLatest cancels an unfinished repaint when a newer state arrives, so only the
            // latest state ends up on screen.
            state.collectLatest { (g, t, drawn) ->
                board.hud = BoardPainter.Hud(t.stage, t.type, t.results, t.gc, drawn, t.bestRun,
                    stageFinished = t.stageFinished, tourFinished = t.tourFinished,
                    lastResult = t.lastResult)
                board.game = g
                // canUndo is read directly rather than observed, so it is only re-checked when one
                // of the three flows emits.
                undoButton.isEnabled = GameStore.canUndo && !t.stageFinished
                undoButton.alpha = if (undoButton.isEnabled) 1f else 0.45f
                stageButton.text = when {
                    // The finished-tour case is checked first, so it wins even when the stage is
                    // also finished; with tour number 3 the label reads "Start tour 4".
                    t.tourFinished -> "Start tour ${t.number + 1}"
                    t.stageFinished -> "Stage ${t.stage + 1} \u2192"
                    // While a stage is live the button concedes it.
                    else -> "Concede"
                }
                stats.text = when {
                    t.stageFinished -> "Tap the board to roll out"
                    // A positive best run replaces the stage-type line, which shows only while the
                    // best run is 0 or below.
                    t.bestRun > 0 -> "Tour ${t.number}  \u00b7  best breakaway \u00d7${t.bestRun}"
                    else -> "Tour ${t.number}  \u00b7  ${t.type.label} stage"
                }
            }
        }
    }

    override fun onStop() {
        // The dialog and the collector are both tied to this visible period, so both are torn down
        // before the activity stops.
        concedeDialog?.dismiss()
        concedeDialog = null
        scope?.cancel()
        scope = null
        super.onStop()
    }

    /** Never a single stray tap: the cards still on the table are exactly
     *  what this costs, so put a number on them and make you confirm. */
    private fun confirmConcede() {
        // With no current game there is nothing to concede, so no dialog appears.
        val g = GameStore.game.value ?: return
        val stage = GameStore.tour.value.stage
        // Dismissing first keeps at most one concede dialog on screen.
        concedeDialog?.dismiss()
        concedeDialog = AlertDialog.Builder(this)
            .setTitle("Concede stage $stage?")
            .setMessage("The ${g.cardsLeft} cards still on the table go onto your GC. There's no undo.")
            .setPositiveButton("Keep riding", null)
            .setNegativeButton("Concede") { _, _ -> GameStore.concede(this) }
            .show()
    }

    /**
     * The minimum widths are zeroed so the layout weights and fixed widths alone decide each
     * button's size.
     */
    private fun button(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        maxLines = 1
        setTextColor(Color.WHITE)
        textSize = 13f
        setPadding(0, 0, 0, 0)
        minWidth = 0
        minimumWidth = 0
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(0xFF1B5C48.toInt())
            setStroke(dp(1), 0xFF3E8C72.toInt())
        }
        setOnClickListener { onClick() }
    }

    /** Weighted share of the bottom bar, with a small gap on each side. */
    private fun barParams(weight: Float) =
        LinearLayout.LayoutParams(0, dp(46), weight).apply {
            marginStart = dp(3); marginEnd = dp(3)
        }

    /**
     * The result is truncated toward zero; at density 2.75, dp(46) gives 126.5, which becomes 126
     * pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
