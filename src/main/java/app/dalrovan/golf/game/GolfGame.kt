package app.dalrovan.golf.game

import kotlin.random.Random

/**
 * Golf solitaire: seven columns above a stock and a waste pile. Play a column
 * card one rank above or below the top of the waste, or draw from the stock
 * onto the waste. Clear every column to win.
 */
data class GolfGame(
    val columns: List<List<Int>>,
    val stock: List<Int>,
    val waste: List<Int>,
    val wrap: Boolean,
) {
    /**
     * Throws on an empty waste; deal and deserialise never build one, and play and draw only add
     * to it.
     */
    val wasteTop: Int get() = waste.last()

    val cardsLeft: Int get() = columns.sumOf { it.size }
    val stockLeft: Int get() = stock.size
    val won: Boolean get() = cardsLeft == 0
    /**
     * While the stock has cards a draw is always possible, so the game can only be stuck once it
     * is empty.
     */
    val stuck: Boolean get() = !won && stock.isEmpty() && playableColumns().isEmpty()
    val over: Boolean get() = won || stuck

    /** Columns whose top card can be played onto the waste now. */
    fun playableColumns(): List<Int> = columns.indices.filter { canPlay(it) }

    /** Ranks that can be played onto the current waste top. */
    fun targetRanks(): List<Int> {
        val r = Card.rank(wasteTop)
        // Example: king (12) accepts 0 and 11; without wrap it accepts only 11.
        return if (wrap) listOf((r + 1) % 13, (r + 12) % 13)
        else listOfNotNull((r + 1).takeIf { it <= 12 }, (r - 1).takeIf { it >= 0 })
    }

    fun canPlay(column: Int): Boolean {
        val top = columns.getOrNull(column)?.lastOrNull() ?: return false
        return adjacent(Card.rank(top), Card.rank(wasteTop))
    }

    fun play(column: Int): GolfGame {
        if (!canPlay(column)) return this
        val card = columns[column].last()
        return copy(columns = columns.mapIndexed { i, col -> if (i == column) col.dropLast(1) else col }, waste = waste + card)
    }

    fun draw(): GolfGame {
        if (stock.isEmpty()) return this
        return copy(stock = stock.drop(1), waste = waste + stock.first())
    }

    private fun adjacent(a: Int, b: Int): Boolean =
        if (wrap) ((a - b) % 13 + 13) % 13 == 1 || ((a - b) % 13 + 13) % 13 == 12
        else kotlin.math.abs(a - b) == 1

    fun serialise(): String =
        "${if (wrap) '1' else '0'}|${columns.joinToString(",") { pile(it) }}|${pile(stock)}|${pile(waste)}"

    /**
     * Two digits per card keep every card the same width, which is what unpile chunks by.
     */
    private fun pile(cards: List<Int>) = cards.joinToString("") { it.toString().padStart(2, '0') }

    companion object {
        const val COLUMNS = 7
        const val COLUMN_DEPTH = 5

        /**
         * A fresh deal of [COLUMNS] columns of [depth] cards each; the rest
         * forms the stock, with its first card turned onto the waste.
         */
        fun deal(depth: Int = COLUMN_DEPTH, wrap: Boolean = true, random: Random = Random.Default): GolfGame {
            // Depth 7 uses 49 cards and leaves 3: one for the waste and two for the stock.
            require(depth in 1..7) { "depth $depth leaves no stock" }
            val order = (0 until 52).shuffled(random)
            // toList copies the subList view, so a column does not keep the shuffled list behind
            // it.
            val columns = (0 until COLUMNS).map { order.subList(it * depth, (it + 1) * depth).toList() }
            val rest = order.drop(COLUMNS * depth)
            return GolfGame(columns, rest.drop(1), listOf(rest.first()), wrap)
        }

        fun deserialise(s: String): GolfGame? {
            val p = s.split('|')
            if (p.size != 4) return null
            val columns = p[1].split(',').map { unpile(it) }
            if (columns.size != COLUMNS) return null
            val waste = unpile(p[3])
            if (waste.isEmpty()) return null
            val cards = columns.flatten() + unpile(p[2]) + waste
            // unpile drops bad chunks silently, so a malformed pile shows up here as fewer than 52
            // cards or as duplicates.
            if (cards.size != 52 || cards.toSet().size != 52) return null
            return GolfGame(columns, unpile(p[2]), waste, p[0] == "1")
        }

        private fun unpile(s: String): List<Int> =
            s.chunked(2).mapNotNull { it.toIntOrNull() }.filter { it in 0..51 }
    }
}
