/*
 * Checks that Tour maps stage numbers to stage types, clamping numbers outside the schedule, and
 * that StageProfile gives each stage repeatable in-range heights.
 */
package app.dalrovan.golf.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as on Android: on a plain JVM kotlin.random looks for android.os.Build and breaks it.
@RunWith(RobolectricTestRunner::class)
class TourTest {

    @Test
    fun theScheduleRunsPrologueToFlatFinishAndClampsOutsideIt() {
        assertEquals(StageType.PROLOGUE, Tour.typeOf(1))
        assertEquals(StageType.HILLY, Tour.typeOf(5))
        assertEquals(StageType.SUMMIT, Tour.typeOf(15))
        assertEquals(StageType.FLAT, Tour.typeOf(21))
        // Stages 0 and 30 lie outside the schedule, so they are expected to clamp to the first and
        // last types.
        assertEquals(StageType.PROLOGUE, Tour.typeOf(0))
        assertEquals(StageType.FLAT, Tour.typeOf(30))
        // These lists follow StageType's declaration order, so reordering the enum breaks them.
        assertEquals(listOf(4, 5, 5, 6, 6), StageType.values().map { it.depth })
        assertEquals(listOf(true, true, false, true, false), StageType.values().map { it.wrap })
    }

    @Test
    fun aProfileStaysInRangeAndRepeatsForItsStage() {
        for (stage in 1..Tour.STAGES) {
            val type = Tour.typeOf(stage)
            val h = StageProfile.heights(stage, type)
            assertEquals(StageProfile.POINTS, h.size)
            assertTrue(h.all { it in 0.06f..0.94f })
            assertTrue(h.contentEquals(StageProfile.heights(stage, type)))
            // Passing the same type with stage + 1 checks that the heights depend on the stage
            // number itself.
            assertFalse(h.contentEquals(StageProfile.heights(stage + 1, type)))
        }
    }
}
