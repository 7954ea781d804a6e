/*
 * Builds a stage's height profile: a generator seeded from stage and type fills POINTS samples
 * with a type-specific shape (low noise, Gaussian bumps or a rising power curve), then every path
 * runs smooth before finish, so clamping comes last. Helpers change the array in place and return
 * it.
 */
package app.dalrovan.golf.game

import kotlin.math.pow
import kotlin.random.Random

/**
 * Terrain for a stage stop, as 30 height samples in 0.06..0.94.
 *
 * Deterministic in (stage, type): the same stop always yields the same
 * profile.
 */
object StageProfile {
    const val POINTS = 30

    fun heights(stage: Int, type: StageType): FloatArray {
        // Stage 3 of type MOUNTAIN (ordinal 3) seeds 3 * 7919 + 3 = 23760. Each profile comes from
        // the order of rng draws, so reordering the calls changes every profile.
        val rng = Random(stage * 7919 + type.ordinal)
        val h = FloatArray(POINTS)

        // Only the HILLY branch yields a value here; every other branch returns directly.
        val climbs = when (type) {
            StageType.PROLOGUE -> {
                repeat(POINTS) { h[it] = 0.1f + rng.nextFloat() * 0.07f }
                smooth(h); return finish(h)
            }
            StageType.FLAT -> return finish(rolling(h, rng, amp = 0.13f))
            StageType.HILLY -> hills(h, rng, count = 3 + rng.nextInt(2), amp = 0.28f)
            StageType.MOUNTAIN -> {
                val a = 0.30f + rng.nextFloat() * 0.12f
                val b = 0.68f + rng.nextFloat() * 0.12f
                // Two climbs with a smaller rise between them.
                repeat(POINTS) { i ->
                    val x = i / (POINTS - 1f)
                    h[i] = 0.12f +
                        0.52f * bump(x, a, 0.014f) +
                        0.64f * bump(x, b, 0.012f) +
                        0.18f * bump(x, (a + b) / 2, 0.02f) +
                        rng.nextFloat() * 0.04f
                }
                smooth(h); return finish(h)
            }
            StageType.SUMMIT -> {
                // A steady climb with a steep ramp at the finish.
                repeat(POINTS) { i ->
                    val x = i / (POINTS - 1f)
                    h[i] = 0.10f + 0.50f * x.pow(1.7f) +
                        0.34f * bump(x, 0.97f, 0.03f) +
                        0.12f * bump(x, 0.45f, 0.012f) +
                        rng.nextFloat() * 0.04f
                }
                smooth(h); return finish(h)
            }
        }
        return finish(climbs)
    }

    /**
     * A Gaussian bump that peaks at 1 when x equals centre. With width 0.014, a distance of 0.1
     * gives exp(-0.714), about 0.49.
     */
    private fun bump(x: Float, centre: Float, width: Float): Float {
        val d = x - centre
        return kotlin.math.exp(-(d * d) / width)
    }

    private fun smooth(h: FloatArray) {
        // One pass of a 1-2-1 filter.
        val prev = h.copyOf()
        // Reads from the copy so that updated samples don't feed into their neighbours. The end
        // samples reuse their own value, so h[0] becomes (3 * prev[0] + prev[1]) / 4.
        for (i in h.indices) {
            val a = prev[(i - 1).coerceAtLeast(0)]
            val b = prev[i]
            val c = prev[(i + 1).coerceAtMost(h.lastIndex)]
            h[i] = (a + 2 * b + c) / 4f
        }
    }

    private fun rolling(h: FloatArray, rng: Random, amp: Float): FloatArray {
        repeat(POINTS) { h[it] = 0.13f + rng.nextFloat() * amp }
        smooth(h); return h
    }

    private fun hills(h: FloatArray, rng: Random, count: Int, amp: Float): FloatArray {
        // With count 3, the centres start at 1/6, 1/2 and 5/6, and each is shifted by up to 0.05
        // either way.
        val centres = FloatArray(count) { (it + 0.5f) / count + (rng.nextFloat() - 0.5f) * 0.10f }
        repeat(POINTS) { i ->
            val x = i / (POINTS - 1f)
            var y = 0.15f
            centres.forEach { y += amp * bump(x, it, 0.010f) }
            h[i] = y + rng.nextFloat() * 0.05f
        }
        smooth(h); return h
    }

    /** Clamp every sample to 0.06..0.94. */
    private fun finish(h: FloatArray): FloatArray {
        for (i in h.indices) h[i] = h[i].coerceIn(0.06f, 0.94f)
        return h
    }
}
