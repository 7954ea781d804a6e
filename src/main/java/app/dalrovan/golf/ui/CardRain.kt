package app.dalrovan.golf.ui

import kotlin.random.Random

/**
 * The win celebration's card rain. Cards are drawn from a shuffled pool holding the
 * full 52-card deck plus an extra copy of every jersey-rank card, so those show up
 * more often.
 *
 * Pure model: physics advances only through [advance].
 */
class CardRain(seed: Int? = null) {

    class Flake(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var rotation: Float,   // degrees
        var spin: Float,       // degrees / second
        var card: Int
    )

    /**
     * A fixed seed repeats the same shuffle and motion.
     */
    private val random: Random = if (seed == null) Random.Default else Random(seed)
    val flakes = ArrayList<Flake>(COUNT)

    // Board size; zero until [resize] is first called, which keeps [advance] idle.
    private var width = 0f
    private var height = 0f

    // Every spawn and respawn draws the next card from the shuffled pool, wrapping
    // around at its end.
    private val pool = ((0 until 52) + JERSEY_RANKS.flatMap { rank -> (0..3).map { it * 13 + rank } })
        .shuffled(random)
    /**
     * The pool holds 68 entries: 52 cards plus one extra copy of each jersey rank in each of the
     * four blocks of 13.
     */
    private var next = 0

    fun resize(w: Float, h: Float) {
        // Same size with flakes present keeps the field; an empty field is always seeded, even at
        // zero size.
        if (w == width && h == height && flakes.isNotEmpty()) return
        width = w
        height = h
        flakes.clear()   // re-seed the whole field at the new size
        // Starting heights spread over [-0.2h, 1.2h), e.g. h = 1000 gives -200 to 1200, so the
        // field starts mid-fall.
        repeat(COUNT) { flakes.add(spawn(random.nextFloat() * (h + h * 0.4f) - h * 0.2f)) }
    }

    /** Advance the rain by [dt] seconds; recycles any flake that fell off the bottom. */
    fun advance(dt: Float) {
        if (width <= 0f) return
        // Gravity scales with board height: h = 1000 gives 550 per second squared.
        val gravity = height * 0.55f
        for (f in flakes) {
            f.vy += gravity * dt
            f.x += f.vx * dt
            f.y += f.vy * dt
            f.rotation += f.spin * dt
            // Rotation carries over when a flake is recycled.
            if (f.y > height * 1.2f) recycle(f)
        }
    }

    // New flake at a random x and the given height, with random drift, rotation and spin.
    private fun spawn(startY: Float): Flake {
        return Flake(
            x = random.nextFloat() * width,
            y = startY,
            vx = (random.nextFloat() - 0.5f) * width * 0.12f,
            vy = random.nextFloat() * height * 0.15f,
            rotation = random.nextFloat() * 360f,
            spin = (random.nextFloat() - 0.5f) * 280f,
            card = nextCard(),
        )
    }

    private fun recycle(f: Flake) {
        f.x = random.nextFloat() * width
        // Respawns 0.2h to 0.5h above the top, e.g. -200 to -500 for h = 1000.
        f.y = -height * (0.2f + random.nextFloat() * 0.3f)
        f.vx = (random.nextFloat() - 0.5f) * width * 0.12f
        f.vy = random.nextFloat() * height * 0.10f
        f.spin = (random.nextFloat() - 0.5f) * 280f
        f.card = nextCard()
    }

    private fun nextCard(): Int {
        val c = pool[next % pool.size]
        next++
        return c
    }

    private companion object {
        const val COUNT = 13
        val JERSEY_RANKS = listOf(0, 10, 11, 12)   // ace, jack, queen, king
    }
}
