package app.dalrovan.golf.game

/**
 * A card is an Int 0..51: suit * 13 + rank, rank 0 the ace, 10 to 12 the jack, queen and king.
 * Suits run spades, hearts, diamonds, clubs, so suits 1 and 2 are red.
 */
object Card {
    private val RANKS = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
    private const val SUITS = "\u2660\u2665\u2666\u2663"

    fun rank(card: Int): Int = card % 13

    fun isRed(card: Int): Boolean = card / 13 == 1 || card / 13 == 2

    fun rankLabel(card: Int): String = RANKS[rank(card)]

    fun suitGlyph(card: Int): String = SUITS[card / 13].toString()
}
