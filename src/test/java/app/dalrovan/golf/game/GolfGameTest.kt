/*
 * Tests GolfGame's rules on boards built with Fixtures.board. It covers which columns can play
 * onto the waste with and without wrap, and how a deal of a given depth fills the columns, stock
 * and waste. It also covers when a board counts as stuck, won or over, and how serialise and
 * deserialise round-trip a save and refuse broken ones.
 */
package app.dalrovan.golf.game

import app.dalrovan.golf.Fixtures.board
import app.dalrovan.golf.Fixtures.card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as on Android: on a plain JVM kotlin.random looks for android.os.Build and breaks it.
@RunWith(RobolectricTestRunner::class)
class GolfGameTest {

    /** Columns of one card each over [waste]. */
    private fun game(tops: List<Int>, waste: Int, stock: List<Int> = emptyList(), wrap: Boolean = true) =
        board(tops.map { listOf(it) }, waste, stock, wrap)

    @Test
    fun onlyNeighbourRanksPlayAndKingMeetsAceOnlyOnWrapStages() {
        // A king, 2, ace and 3 over an ace: with wrap, the king and the 2 play, while the ace
        // matches the waste's rank and the 3 is two ranks away.
        val onAce = listOf(card(12, 1), card(1, 1), card(0, 2), card(2, 2))
        assertEquals(listOf(0, 1), game(onAce, waste = card(0)).playableColumns())
        // Without wrap the king and the ace aren't neighbours, so only the 2 plays.
        assertEquals(listOf(1), game(onAce, waste = card(0), wrap = false).playableColumns())
        val onKing = listOf(card(0, 1), card(11, 1), card(12, 2), card(10, 2))
        assertEquals(listOf(0, 1), game(onKing, waste = card(12)).playableColumns())
        assertEquals(listOf(1), game(onKing, waste = card(12), wrap = false).playableColumns())
        // Column 7 lies past the seven columns 0 to 6; canPlay answers false there.
        assertFalse(game(onKing, waste = card(12)).canPlay(7))
    }

    @Test
    fun aDealHasSevenColumnsOfItsDepthOneWasteCardAndTheRestInTheStock() {
        for (depth in 1..7) {
            val g = GolfGame.deal(depth, wrap = false)
            assertEquals(List(7) { depth }, g.columns.map { it.size })
            // For depth 7 that leaves 52 − 49 − 1 = 2 cards in the stock.
            assertEquals(52 - 7 * depth - 1, g.stockLeft)
            assertEquals(1, g.waste.size)
            // The union covers all 52 cards, and since the sizes above add up to 52, no card can
            // appear twice.
            assertEquals((0 until 52).toSet(), (g.columns.flatten() + g.stock + g.waste).toSet())
            assertFalse(g.wrap)
        }
        // Depth 8 needs 56 cards for the columns alone, more than the deck holds.
        assertThrows(IllegalArgumentException::class.java) { GolfGame.deal(8) }
    }

    @Test
    fun aBoardIsStuckOnlyWithNoStockAndNoPlayAndOverWhenStuckOrCleared() {
        // A 9 over a 2 with no stock: nothing plays and there is nothing to draw.
        val stuck = game(listOf(card(8)), waste = card(1))
        assertTrue(stuck.stuck && stuck.over && !stuck.won)
        assertFalse(game(listOf(card(8)), waste = card(1), stock = listOf(card(5))).over)
        // A 3 can still play on the 2, so the board isn't over.
        assertFalse(game(listOf(card(2)), waste = card(1)).over)
        val cleared = game(emptyList(), waste = card(1))
        assertTrue(cleared.won && cleared.over && !cleared.stuck)
    }

    @Test
    fun aSaveComesBackWholeAndAMalformedOneIsRefused() {
        // A dealt board after play(0) and a draw must come back equal to itself.
        val g = GolfGame.deal(6, wrap = false).play(0).draw()
        assertEquals(g, GolfGame.deserialise(g.serialise()))
        val cleared = game(emptyList(), waste = card(1))
        assertEquals(cleared, GolfGame.deserialise(cleared.serialise()))

        // The save splits on the bar into parts; each case below damages one part and expects
        // deserialise to return null.
        val parts = g.serialise().split('|')
        fun with(i: Int, part: String) = parts.toMutableList().also { it[i] = part }.joinToString("|")
        assertNull(GolfGame.deserialise(""))
        // Keeps only the first three parts.
        assertNull(GolfGame.deserialise(parts.take(3).joinToString("|")))
        assertNull(GolfGame.deserialise(with(1, parts[1].substringAfter(','))))  // six columns
        assertNull(GolfGame.deserialise(with(3, "")))  // no waste
        // Per the comments here, drop(2) and take(2) move one card's worth of characters.
        assertNull(GolfGame.deserialise(with(2, parts[2].drop(2))))  // a card missing
        assertNull(GolfGame.deserialise(with(2, parts[2].drop(2) + parts[3].take(2))))  // a card twice
    }
}
