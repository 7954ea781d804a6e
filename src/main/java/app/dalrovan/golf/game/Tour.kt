/*
 * Maps a 1-based stage number to its StageType through a fixed schedule.
 */
package app.dalrovan.golf.game

/**
 * The tour itself: [STAGES] stages played in order.
 */
object Tour {
    const val STAGES = 21

    /** The stage type of each stage, in order. */
    private val SCHEDULE: List<StageType> = listOf(
        StageType.PROLOGUE,
        StageType.FLAT, StageType.FLAT, StageType.FLAT, StageType.HILLY,     // 2-5
        StageType.FLAT, StageType.FLAT, StageType.HILLY, StageType.MOUNTAIN, // 6-9
        StageType.FLAT, StageType.HILLY, StageType.MOUNTAIN, StageType.HILLY, // 10-13
        StageType.MOUNTAIN, StageType.SUMMIT, StageType.FLAT,                  // 14-16
        StageType.MOUNTAIN, StageType.HILLY, StageType.SUMMIT,                 // 17-19
        StageType.MOUNTAIN, StageType.FLAT,                                    // 20-21
    )

    init {
        // Fails with IllegalArgumentException on the object's first use if the schedule length
        // differs from STAGES.
        require(SCHEDULE.size == STAGES)
    }

    /**
     * Out-of-range stages are clamped: 0 gives PROLOGUE, and 30 gives stage 21's FLAT.
     */
    fun typeOf(stage: Int): StageType = SCHEDULE[(stage - 1).coerceIn(0, STAGES - 1)]
}
