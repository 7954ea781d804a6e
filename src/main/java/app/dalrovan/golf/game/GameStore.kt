package app.dalrovan.golf.game

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for the active run.
 *
 * The live [GolfGame] is held in memory in process (so it survives screen
 * changes) AND written to [SharedPreferences] after every mutation (so it
 * survives the process going away). One [Tour] drives the run: progress
 * through the stages plus the per-stage results.
 *
 * The UI reads [game] / [tour] / [cursor] as observable state and calls
 * the mutation methods.
 */
object GameStore {

    /** Cursor stop that stands for the stock pile rather than a column. */
    const val CURSOR_STOCK = 7

    private const val PREFS = "golf"
    private const val KEY_TOUR = "tour"
    private const val KEY_STAGE = "stage"
    private const val KEY_RESULTS = "results"
    private const val KEY_BEST_RUN = "bestRun"
    private const val KEY_STAGE_WINS = "stageWins"
    private const val KEY_GAME = "game"
    private const val KEY_INTRO = "introSeen"

    // MARK: - Observable state

    private val _game = MutableStateFlow<GolfGame?>(null)
    val game: StateFlow<GolfGame?> = _game.asStateFlow()

    /**
     * Placeholder until ensureLoaded reads the saved tour.
     */
    private val _tour = MutableStateFlow(Tour(1, 1, emptyList(), 0, 0))
    val tour: StateFlow<Tour> = _tour.asStateFlow()

    private val _cursor = MutableStateFlow(0)
    val cursor: StateFlow<Int> = _cursor.asStateFlow()

    /** Current run of consecutive plays (resets on draw, undo and new stages). */
    private val _run = MutableStateFlow(0)
    val run: StateFlow<Int> = _run.asStateFlow()

    /** Snapshots of the board *before* each play/draw this stage. */
    private val undoStack = ArrayDeque<GolfGame>()
    val canUndo: Boolean get() = undoStack.isNotEmpty()

    // MARK: - Loading

    /** Load the persisted tour + in-progress game once per process. */
    @Synchronized
    fun ensureLoaded(context: Context) {
        // A non-null game means this process has already loaded or dealt, so later calls do
        // nothing.
        if (_game.value != null) return
        _tour.value = readTour(context)
        val restored = prefs(context).getString(KEY_GAME, null)?.let { GolfGame.deserialise(it) }
        if (restored != null) {
            _game.value = restored
            snapCursor(restored)
            // A completed stage that was saved before its result was recorded still records once.
            if (restored.over) record(context, restored.cardsLeft)
        } else {
            dealStage(context)
        }
    }

    // MARK: - Mutations

    @Synchronized
    fun play(context: Context, column: Int) {
        val g = _game.value ?: return
        // Once a result is recorded, including by concede on an unresolved board, the board
        // accepts no more plays until advance.
        if (_tour.value.stageFinished || !g.canPlay(column)) return
        // The pre-play board is pushed first, so undo returns to it. Draw does the same.
        push(g)
        _run.value++
        if (_run.value > _tour.value.bestRun) {
            // The best run is saved as soon as it is beaten, before the move is committed.
            _tour.value = _tour.value.copy(bestRun = _run.value)
            writeTour(context, _tour.value)
        }
        commit(context, g.play(column))
    }

    @Synchronized
    fun draw(context: Context) {
        val g = _game.value ?: return
        if (_tour.value.stageFinished || g.stock.isEmpty()) return
        push(g)
        // A draw breaks the run of consecutive plays.
        _run.value = 0
        commit(context, g.draw())
    }

    @Synchronized
    fun undo(context: Context) {
        if (_tour.value.stageFinished) return
        // Undo is refused after the result is recorded, so a recorded result always matches the
        // saved board.
        val prior = undoStack.removeLastOrNull() ?: return
        _run.value = 0
        commit(context, prior)
    }

    /** Give up / concede the stage where it stands — records the remaining count. */
    @Synchronized
    fun concede(context: Context) {
        val g = _game.value ?: return
        if (_tour.value.stageFinished) return
        record(context, g.cardsLeft)
    }

    /** Advance past a finished stage; starts a new tour once the last stage is done. */
    @Synchronized
    fun advance(context: Context) {
        val t = _tour.value
        if (!t.stageFinished) return   // no-op until the stage has a result
        _tour.value = if (t.tourFinished) {
            // Starting a new tour clears results and bestRun, but stageWins carries over between
            // tours.
            t.copy(number = t.number + 1, stage = 1, results = emptyList(), bestRun = 0, stageWins = t.stageWins)
        } else {
            t.copy(stage = t.stage + 1)
        }
        writeTour(context, _tour.value)
        dealStage(context)
    }

    /** Build a fresh game for the current stage, tearing down all per-stage state. */
    private fun dealStage(context: Context) {
        val type = _tour.value.type
        undoStack.clear()
        _run.value = 0
        commit(context, GolfGame.deal(type.depth, type.wrap))
    }

    /** Idempotently record a stage's clear count once the board resolves / it's conceded. */
    private fun record(context: Context, cardsLeft: Int) {
        val t = _tour.value
        // Idempotent because stageFinished means results.size >= stage. For example, at stage 3 a
        // third entry finishes the stage, and later calls add nothing.
        if (t.stageFinished) return
        _tour.value = t.copy(
            results = t.results + cardsLeft,
            stageWins = t.stageWins + if (cardsLeft == 0) 1 else 0,
        )
        writeTour(context, _tour.value)
    }

    // MARK: - Keyboard / controller cursor

    /** Non-empty columns ascending, then the stock at [CURSOR_STOCK] while it has cards. */
    private fun selectableStops(g: GolfGame): List<Int> =
        g.columns.indices.filter { g.columns[it].isNotEmpty() } + if (g.stock.isNotEmpty()) listOf(CURSOR_STOCK) else emptyList()

    private fun snapCursor(g: GolfGame) {
        val playable = g.playableColumns()
        _cursor.value = when {
            playable.isNotEmpty() -> playable.first()
            g.stock.isNotEmpty() -> CURSOR_STOCK
            else -> selectableStops(g).firstOrNull() ?: 0
        }
    }

    @Synchronized
    fun moveCursor(context: Context) {
        val g = _game.value ?: return
        val stops = selectableStops(g)
        if (stops.isEmpty()) return
        // Steps to the next stop above the cursor and wraps to the first. With stops [0, 2, 5, 7],
        // cursor 5 moves to 7 and cursor 7 moves to 0.
        _cursor.value = stops.firstOrNull { it > _cursor.value } ?: stops.first()
    }

    @Synchronized
    fun activateCursor(context: Context) {
        // On a finished stage, activating the cursor advances instead of playing.
        if (_tour.value.stageFinished) { advance(context); return }  // activate = next stage
        if (_cursor.value == CURSOR_STOCK) draw(context) else play(context, _cursor.value)
    }

    // MARK: - Internals

    private fun push(g: GolfGame) {
        undoStack.addLast(g)
        // Keeps at most UNDO_LIMIT snapshots by dropping the oldest.
        if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
    }

    private fun commit(context: Context, g: GolfGame) {
        _game.value = g
        snapCursor(g)
        // The game is saved before the result is recorded. If the process dies in between,
        // ensureLoaded records the result on restore.
        prefs(context).edit().putString(KEY_GAME, g.serialise()).apply()
        if (g.over) record(context, g.cardsLeft)
    }

    private const val UNDO_LIMIT = 100

    // MARK: - Tour persistence

    data class Tour(
        val number: Int,
        val stage: Int,
        /** Per finished stage, in stage order — the remaining card count. */
        val results: List<Int>,
        val bestRun: Int,
        val stageWins: Int,
    ) {
        val type: StageType get() = app.dalrovan.golf.game.Tour.typeOf(stage)
        val gc: Int get() = results.sum()
        /**
         * Results has one entry per finished stage. At stage 4, the stage is finished once results
         * holds 4 entries.
         */
        val stageFinished: Boolean get() = results.size >= stage
        /**
         * A tour ends after 21 stage results.
         */
        val tourFinished: Boolean get() = results.size >= app.dalrovan.golf.game.Tour.STAGES
        /**
         * Null while the current stage has no result yet.
         */
        val lastResult: Int? get() = if (stageFinished) results.lastOrNull() else null
    }

    private fun readTour(context: Context): Tour {
        val p = prefs(context)
        val resultsRaw = p.getString(KEY_RESULTS, "")!!
        // An empty or missing value splits to one blank piece, which is filtered out. Entries that
        // do not parse as integers are dropped.
        val results = resultsRaw.split(',').filter { it.isNotBlank() }.mapNotNull { it.toIntOrNull() }
        return Tour(
            number = p.getInt(KEY_TOUR, 1),
            stage = p.getInt(KEY_STAGE, 1),
            results = results,
            bestRun = p.getInt(KEY_BEST_RUN, 0),
            stageWins = p.getInt(KEY_STAGE_WINS, 0),
        )
    }

    private fun writeTour(context: Context, t: Tour) {
        prefs(context).edit()
            .putInt(KEY_TOUR, t.number)
            .putInt(KEY_STAGE, t.stage)
            .putString(KEY_RESULTS, t.results.joinToString(","))
            .putInt(KEY_BEST_RUN, t.bestRun)
            .putInt(KEY_STAGE_WINS, t.stageWins)
            .apply()
    }

    // MARK: - Onboarding gate

    fun introSeen(context: Context): Boolean = prefs(context).getBoolean(KEY_INTRO, false)
    fun markIntroSeen(context: Context) = prefs(context).edit().putBoolean(KEY_INTRO, true).apply()

    /**
     * The application context ties the preferences to the app rather than to any one screen.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
