/*
 * Drives MainActivity under Robolectric as a player would. Each test writes a board and tour into
 * preferences with restart and launches the activity. It then taps the BoardView at the spots its
 * own painter reports, clicks buttons by label, and reads back GameStore and the drawn text. The
 * getters below look up the board, game and tour afresh on each read, so after a launch, a screen
 * change or a move they follow what is live now. Relaunching without forget keeps GameStore's
 * memory, as a new activity in the same process would; forget followed by launch stands for a new
 * process.
 */
package app.dalrovan.golf

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.dalrovan.golf.Fixtures.board
import app.dalrovan.golf.Fixtures.card
import app.dalrovan.golf.Fixtures.forget
import app.dalrovan.golf.Fixtures.idle
import app.dalrovan.golf.Fixtures.restart
import app.dalrovan.golf.Fixtures.tapColumn
import app.dalrovan.golf.Fixtures.tapStock
import app.dalrovan.golf.Fixtures.text
import app.dalrovan.golf.Fixtures.texts
import app.dalrovan.golf.Fixtures.views
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.ui.BoardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The phone app's jobs, played through MainActivity and its BoardView as a player would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val content: View get() = controller.get().window.decorView
    /**
     * single fails the test if the screen holds no BoardView or more than one.
     */
    private val board: BoardView get() = views(content).filterIsInstance<BoardView>().single()
    /**
     * The !! turns a board without a game into a test failure.
     */
    private val game get() = board.game!!
    private val tour get() = GameStore.tour.value

    /**
     * idle runs what the activity posted during setup, so the board is ready before the first tap
     * or assert.
     */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * The cast throws if no TextView carries the label or if the one found isn't a Button.
     */
    private fun button(label: String) = text(content, label) as Button
    private fun click(label: String) { button(label).performClick(); idle() }
    /** The stats line, under the board. */
    private fun stats() = ((board.parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    @Test
    fun firstStartShowsHowToPlayAndRollOutDealsTheFirstStage() {
        restart(introSeen = false)
        launch()
        assertNotNull(text(content, "Grand Tour Golf"))
        click("Roll out")
        // Seven columns of four plus one waste card leave 52 − 28 − 1 = 23 in the stock.
        assertEquals(List(7) { 4 }, game.columns.map { it.size }) // stage 1, the prologue
        assertEquals(23, game.stockLeft)
        assertEquals("Tour 1  \u00b7  Prologue stage", stats())
        // A tap on a playable column moves its card onto the waste; draw until one is playable.
        while (game.playableColumns().isEmpty()) tapStock(board)
        // The top card of a column is the last one in its list.
        val column = game.playableColumns().first()
        val card = game.columns[column].last()
        tapColumn(board, column)
        assertEquals(card, game.wasteTop)

        // Only the activity is torn down; GameStore keeps the game in memory, so the relaunch
        // shows the same waste card.
        controller.pause().stop().destroy()
        launch() // a later launch goes straight to the board
        // Once Roll out has been pressed, later launches skip the intro.
        assertNull(text(content, "Roll out"))
        assertEquals(card, game.wasteTop)
    }

    @Test
    fun questionMarkShowsHowToPlayAndBackPutsTheSameBoard() {
        restart()
        launch()
        val before = board
        val dealt = game
        click("?")
        assertTrue(views(content).none { it is BoardView })
        click("Back to the game")
        // assertSame: the same BoardView instance and the same game object come back, not a
        // rebuilt view or a new deal.
        assertSame(before, board)
        assertSame(dealt, game)
    }

    @Test
    fun tapsPlayNeighboursOnlyAndRunsAreShownAndKept() {
        // The column's cards, top last: A, K, Q, ... 5 play one after another onto 2 (A and K wrap).
        val run = listOf(4, 5, 6, 7, 8, 9, 10, 11, 12, 0).map { card(it) }
        // Column 1 holds an 8 of hearts and the waste a 2 of hearts; the stock holds two cards so
        // that a draw can break the run later.
        restart(board(listOf(run, listOf(card(7, 1))), waste = card(1, 1), stock = listOf(card(3, 2), card(6, 3))))
        launch()
        tapColumn(board, 1) // an 8 is no neighbour of a 2
        assertEquals(card(1, 1), game.wasteTop)
        // Ten taps on column 0; after each, the label is the first drawn text containing ×, or
        // null when none is drawn.
        val labels = (1..10).map { tapColumn(board, 0); texts(board).firstOrNull { "\u00d7" in it } }
        assertEquals(card(4), game.wasteTop)
        // The first two plays draw no run label; three in a row show RUN, and five switch to
        // BREAKAWAY.
        assertEquals(listOf(null, null, "RUN \u00d73", "RUN \u00d74", "BREAKAWAY \u00d75"), labels.take(5))
        assertEquals("SOLO ATTACK \u00d710", labels.last())
        assertEquals(10, tour.bestRun)

        tapStock(board) // a draw breaks the run; the best run is kept
        // The draw resets the HUD's current run to 0.
        assertEquals(0, board.hud!!.run)
        assertEquals("Tour 1  \u00b7  best breakaway \u00d710", stats())
    }

    @Test
    fun stockTapDrawsAndAnEmptyStockDoesNothing() {
        // With one card in the stock, the first tap draws it and the second finds the stock empty.
        restart(board(listOf(listOf(card(4)), listOf(card(9))), waste = card(1, 1), stock = listOf(card(3, 2))))
        launch()
        tapStock(board)
        assertEquals(card(3, 2), game.wasteTop)
        assertEquals(0, game.stockLeft)
        val drawn = game
        tapStock(board)
        // assertSame: a tap on an empty stock leaves the very same game object in place.
        assertSame(drawn, game)
    }

    @Test
    fun undoPutsBackTheBoardAndIsDimmedWhenThereIsNothingToUndo() {
        restart(board(listOf(listOf(card(4)), listOf(card(9))), waste = card(3, 2), stock = listOf(card(9, 1))))
        launch()
        val undo = button("Undo")
        // With nothing to undo, the button is both disabled and dimmed to 0.45 alpha.
        assertFalse(undo.isEnabled); assertEquals(0.45f, undo.alpha)
        val before = game
        tapColumn(board, 0)
        assertTrue(undo.isEnabled); assertEquals(1f, undo.alpha)
        click("Undo")
        // assertEquals, not assertSame: undo gives back a board equal to the one before the play.
        assertEquals(before, game)
        assertFalse(undo.isEnabled)

        tapColumn(board, 0)
        click("Concede")
        // The negative button is the one that concedes, as the concede test below shows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        // GameStore still holds the play for undo, yet the button stays off because the stage is
        // over.
        assertTrue(GameStore.canUndo)
        assertFalse(undo.isEnabled) // a finished stage has no undo
    }

    @Test
    fun aClearedBoardWinsTheStageAndAStuckOneLosesItsCards() {
        // A single ace over the 2 of hearts: one play clears the board.
        restart(board(listOf(listOf(card(0))), waste = card(1, 1)))
        launch()
        tapColumn(board, 0)
        // A cleared stage is recorded as 0 cards left.
        assertEquals(listOf(0), tour.results)
        assertTrue("STAGE 1 WIN" in texts(board))
        assertEquals("Tap the board to roll out", stats())
        assertNotNull(text(content, "Stage 2 \u2192"))

        // A 9 and a jack over the 2 of hearts, with the 6 of clubs in the stock, at stage 2 with
        // stage 1 already recorded.
        restart(board(listOf(listOf(card(8)), listOf(card(10))), waste = card(1, 1), stock = listOf(card(5, 3))), stage = 2, results = listOf(0))
        launch()
        tapStock(board) // a 6 on the waste, no stock, no play: stuck
        // Two cards remain on the table, so 2 is appended to the results.
        assertEquals(listOf(0, 2), tour.results)
        assertTrue("STAGE 2 DONE" in texts(board))
        assertTrue("+2 lost \u00b7 GC +2" in texts(board))
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun concedeAsksFirstAndKeepRidingChangesNothing() {
        restart(board(listOf(listOf(card(4)), listOf(card(9))), waste = card(3, 2), stock = listOf(card(9, 1))))
        launch()
        click("Concede")
        // The dialog counts the cards still in the columns, here two.
        assertEquals("The 2 cards still on the table go onto your GC. There's no undo.",
            shadowOf(dialog()).message.toString())
        // The positive button keeps riding, so no result is recorded.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(emptyList<Int>(), tour.results)
        click("Concede")
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(listOf(2), tour.results)
    }

    @Test
    fun aFinishedStageAdvancesByTheBarButtonOrATapOnTheBoard() {
        // A 5 over a 10 with no stock can't move, and with four results already held for stage 4,
        // the board loads as a finished stage.
        restart(board(listOf(listOf(card(4))), waste = card(9)), stage = 4, results = listOf(0, 1, 2, 3))
        launch()
        click("Stage 5 \u2192")
        assertEquals(5, tour.stage)
        assertEquals(List(7) { 5 } to false, game.columns.map { it.size } to game.wrap) // hilly: no wrap
        // Conceding through GameStore directly finishes stage 5 without the dialog.
        GameStore.concede(controller.get()); idle()
        // On a finished board, a tap on a column advances to the next stage instead of playing.
        tapColumn(board, 3)
        assertEquals(6, tour.stage)
        assertTrue(game.wrap) // flat
    }

    @Test
    fun afterStage21ANewTourStartsKeepingStageWins() {
        // Twenty-one results mean the tour's last stage is done; bestRun 7 and stageWins 11 show
        // which figures carry over.
        restart(board(listOf(listOf(card(4))), waste = card(9)), stage = 21, results = List(21) { it % 2 },
            tour = 2, bestRun = 7, stageWins = 11)
        launch()
        assertTrue("TOUR COMPLETE" in texts(board))
        click("Start tour 3")
        // Tour's fields run tour, stage, results, bestRun, stageWins: bestRun resets to 0 while
        // stageWins stays 11.
        assertEquals(GameStore.Tour(3, 1, emptyList(), 0, 11), tour)
        // Stage 1 deals columns four deep again.
        assertEquals(4, game.columns[0].size)
    }

    @Test
    fun theGameAndTourComeBackAfterTheProcessEnds() {
        restart(board(listOf(listOf(card(4)), listOf(card(9))), waste = card(3, 2), stock = listOf(card(9, 1))),
            stage = 3, results = listOf(5, 0), bestRun = 4)
        launch()
        tapColumn(board, 0)
        val played = game
        controller.pause().stop().destroy()
        // forget drops GameStore's memory, so the launch must restore from preferences; getting
        // the played board back shows the play was saved.
        forget()
        launch()
        assertEquals(played, game)
        assertEquals(GameStore.Tour(1, 3, listOf(5, 0), 4, 0), tour)

        // A cleared stage saved before its result was recorded is recorded on restore.
        restart(board(emptyList(), waste = card(9)), stage = 3, results = listOf(5, 0))
        // All columns empty, with results only for stages 1 and 2: the restore records stage 3 as
        // 0 left and offers stage 4.
        launch()
        assertEquals(listOf(5, 0, 0), tour.results)
        assertNotNull(text(content, "Stage 4 \u2192"))
    }

    @Test
    fun theStockShowsTheStageAndItsCountAndFacesShowTheirArt() {
        // A stock of three cards at stage 9; the stock pile is expected to show STAGE 9 and the
        // count 3.
        restart(board(listOf(listOf(card(0, 1)), listOf(card(12))), waste = card(3), stock = listOf(7, 8, 9)), stage = 9)
        launch()
        val drawn = texts(board)
        assertTrue("STAGE 9" in drawn && "3" in drawn)
        // The shadow canvas description names the drawables and paths drawn, so the face art and
        // the profile can be checked without comparing pixels.
        val description = shadowOf(Fixtures.frame(board)).description
        assertTrue("drawable/card_a_red" in description && "drawable/card_k" in description)
        assertTrue("Path [" in description) // the stage profile
    }
}
