/*
 * Tests GameStore directly, without views. The store is seeded with restart, loaded with
 * ensureLoaded, then driven with advance, draw, concede, play and undo. The first test checks that
 * a stage's result is written once and that a finished board no longer changes. The second feeds
 * damaged saves and checks what a restore keeps.
 */
package app.dalrovan.golf.game

import android.content.Context
import app.dalrovan.golf.Fixtures.board
import app.dalrovan.golf.Fixtures.card
import app.dalrovan.golf.Fixtures.context
import app.dalrovan.golf.Fixtures.restart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStoreTest {

    private val game get() = GameStore.game.value!!
    private val tour get() = GameStore.tour.value

    @Test
    fun aResultIsRecordedOnceAndShutsTheBoardUntilAdvance() {
        // After a draw the 10 on the waste takes the jack.
        restart(board(listOf(listOf(card(4)), listOf(card(10))), waste = card(3, 2), stock = listOf(card(9, 1), card(2, 3))))
        // Loads what restart stored into the store.
        GameStore.ensureLoaded(context)
        GameStore.advance(context) // a live stage does not advance
        assertEquals(1, tour.stage)
        GameStore.draw(context)
        GameStore.concede(context)
        // A second concede on the finished stage adds no second result.
        GameStore.concede(context)
        assertEquals(listOf(2), tour.results)
        val shut = game
        GameStore.play(context, 1)
        GameStore.undo(context)
        GameStore.draw(context)
        // assertSame: play, undo and draw all leave the finished game object itself in place.
        assertSame(shut, game)
        assertFalse(tour.tourFinished)
    }

    @Test
    fun aRestoreDealsAfreshForABadSaveRecordsAStuckOneAndDropsBadResults() {
        restart(stage = 5, results = listOf(1, 2, 3, 4))
        context.getSharedPreferences("golf", Context.MODE_PRIVATE).edit()
            .putString("game", "1|0102|03|").putString("results", "1,x,,2,3,4").commit()
        GameStore.ensureLoaded(context)
        assertEquals(List(7) { 5 } to false, game.columns.map { it.size } to game.wrap) // stage 5 is hilly
        // The x and the empty entry are dropped; the four numbers stay.
        assertEquals(listOf(1, 2, 3, 4), tour.results)

        restart(board(listOf(listOf(card(8)), listOf(card(10))), waste = card(1, 1)), stage = 2, results = listOf(0))
        GameStore.ensureLoaded(context)
        // A 9 and a jack over a 2 with no stock are stuck, so the restore records 2 for stage 2.
        assertEquals(listOf(0, 2), tour.results)
    }
}
