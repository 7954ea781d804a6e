package app.dalrovan.golf

import android.widget.Button
import app.dalrovan.golf.Fixtures.board
import app.dalrovan.golf.Fixtures.card
import app.dalrovan.golf.Fixtures.idle
import app.dalrovan.golf.Fixtures.restart
import app.dalrovan.golf.Fixtures.tapColumn
import app.dalrovan.golf.Fixtures.text
import app.dalrovan.golf.Fixtures.views
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.ui.BoardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.content(): android.view.View = window.decorView
    private fun MainActivity.board() = views(content()).filterIsInstance<BoardView>().single()
    private fun MainActivity.click(label: String) {
        (text(content(), label) as Button).performClick(); idle()
    }

    @Test
    fun firstStartShowsHowToPlayThenRollOutDealsAndATapPlays() {
        restart(introSeen = false)
        val activity = launch()
        assertNotNull(text(activity.content(), "Grand Tour Golf"))
        activity.click("Roll out")
        val board = activity.board()
        val game = board.game!!
        assertEquals(4, game.columns[0].size) // stage 1, the prologue, deals 4 deep
        val column = game.playableColumns().firstOrNull()
        if (column != null) {
            val played = game.columns[column].last()
            tapColumn(board, column)
            assertEquals(played, board.game!!.wasteTop)
        }
    }
}
