package app.dalrovan.golf.game

/**
 * The kind of stage a tour stop is: its label, the column depth of the deal
 * and whether ranks wrap around between king and ace.
 */
enum class StageType(
    val label: String,
    val depth: Int,
    val wrap: Boolean,
) {
    /**
     * Depth goes to GolfGame.deal, which requires 1..7.
     */
    PROLOGUE("Prologue", depth = 4, wrap = true),
    FLAT("Flat", depth = 5, wrap = true),           // the classic 7×5
    /**
     * Without wrap, king and ace are not adjacent.
     */
    HILLY("Hilly", depth = 5, wrap = false),        // no wrapping
    MOUNTAIN("Mountain", depth = 6, wrap = true),   // bigger columns
    SUMMIT("Summit finish", depth = 6, wrap = false),
}
