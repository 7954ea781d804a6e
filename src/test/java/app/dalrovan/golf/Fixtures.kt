package app.dalrovan.golf

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.game.GolfGame
import app.dalrovan.golf.ui.BoardPainter
import app.dalrovan.golf.ui.BoardView
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: boards and tours stored as the app stores them, and a player's taps. */
object Fixtures {
    val context: Application get() = RuntimeEnvironment.getApplication()

    fun card(rank: Int, suit: Int = 0) = suit * 13 + rank

    /** A board of [columns] (each listed bottom to top), the rest of the deck under [waste]. */
    fun board(columns: List<List<Int>>, waste: Int, stock: List<Int> = emptyList(), wrap: Boolean = true): GolfGame {
        val rest = (0 until 52) - columns.flatten().toSet() - stock.toSet() - waste
        return GolfGame(columns + List(GolfGame.COLUMNS - columns.size) { emptyList() }, stock, rest + waste, wrap)
    }

    /**
     * Stores [game] and the tour as the app saves them, then forgets the loaded game as a new
     * process would, so the next GameStore.ensureLoaded restores them.
     */
    fun restart(
        game: GolfGame? = null,
        stage: Int = 1,
        results: List<Int> = emptyList(),
        tour: Int = 1,
        bestRun: Int = 0,
        stageWins: Int = 0,
        introSeen: Boolean = true,
    ) {
        val edit = context.getSharedPreferences("golf", Context.MODE_PRIVATE).edit().clear()
            .putInt("tour", tour).putInt("stage", stage).putString("results", results.joinToString(","))
            .putInt("bestRun", bestRun).putInt("stageWins", stageWins).putBoolean("introSeen", introSeen)
        if (game != null) edit.putString("game", game.serialise())
        edit.commit()
        forget()
    }

    /** Drops the process-wide GameStore's memory, as the end of the process does. */
    @Suppress("UNCHECKED_CAST")
    fun forget() {
        (field("_game") as MutableStateFlow<GolfGame?>).value = null
        (field("undoStack") as ArrayDeque<GolfGame>).clear()
    }

    private fun field(name: String): Any =
        GameStore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(GameStore)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun text(root: View, label: String): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }

    /** Draws [board] as a frame would; in Robolectric's default graphics the canvas keeps what was drawn. */
    fun frame(board: BoardView): Canvas =
        Canvas(Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)).also { board.draw(it) }

    fun texts(board: BoardView): List<String> {
        val canvas = shadowOf(frame(board))
        return (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
    }

    /** Taps [board] where [where] picks from the drawn layout. */
    fun tap(board: BoardView, where: (BoardPainter.Layout) -> Pair<Float, Float>) {
        val layout = BoardPainter.draw(frame(board), board.width.toFloat(), board.height.toFloat(),
            board.game!!, hud = board.hud)
        val (x, y) = where(layout)
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun tapColumn(board: BoardView, column: Int) =
        tap(board) { it.columns[column].centerX() to it.columns[column].centerY() }

    fun tapStock(board: BoardView) = tap(board) { it.stock.centerX() to it.stock.centerY() }
}
