package app.dalrovan.golf.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import app.dalrovan.golf.R
import app.dalrovan.golf.game.Card
import app.dalrovan.golf.game.GameStore
import app.dalrovan.golf.game.GolfGame
import app.dalrovan.golf.game.StageProfile
import app.dalrovan.golf.game.StageType
import app.dalrovan.golf.game.Tour
import kotlin.math.min

/**
 * Draws the mat onto a canvas.
 *
 * Every size is a fraction of the canvas. The card scale is derived from the stage type's stack
 * depth rather than the stacks on screen: cards never resize as a column shrinks, they only
 * overlap a little more.
 */
object BoardPainter {

    // Card proportions.
    private const val ASPECT = 1.6f            // card height relative to its width
    private const val FAN = 0.30f              // smallest offset between stacked cards, a fraction of card height
    private const val FAN_MAX = 0.62f          // never pull apart further than this
    private const val PILE_SCALE = 1.35f       // stock and waste height, relative to a column card
    private const val PILE_MAX = 1.85f         // the most the piles may grow into spare height

    private var resources: Resources? = null

    private val RAINBOW =
        intArrayOf(0xFF0057B8.toInt(), 0xFFE4002B.toInt(), 0xFF14140F.toInt(), 0xFFFFD400.toInt(), 0xFF00A05A.toInt())

    private fun face(card: Int): Bitmap? {
        val r = resources ?: return null
        // Only aces and J, Q and K have art; a red ace has its own drawable.
        val id = when (Card.rank(card)) {
            0 -> if (Card.isRed(card)) R.drawable.card_a_red else R.drawable.card_a
            10 -> R.drawable.card_j
            11 -> R.drawable.card_q
            12 -> R.drawable.card_k
            else -> return null
        }
        return faces.getOrPut(id) { BitmapFactory.decodeResource(r, id) }
    }

    /**
     * Bitmaps are cached by drawable id only and kept for the life of the object.
     */
    private val faces = HashMap<Int, Bitmap>()

    private val bitmap = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    // Palette.
    const val TABLE = 0xFF0E3B2E.toInt()
    const val INTRO_ACCENT = 0xFFFFC400.toInt()
    private const val CARD = 0xFFFAFAF7.toInt()
    private const val CARD_EDGE = 0xFF20201E.toInt()
    private const val BACK = 0xFF1D3C6E.toInt()        // the reverse of a card
    private const val BACK_LINE = 0xFF3C68AE.toInt()
    private const val KOM_DOT = 0xFFD8232A.toInt()
    private const val SPRINT_GREEN = 0xFF00A05A.toInt()
    private const val MAILLOT_JAUNE = 0xFFFFD400.toInt()
    private const val RED = 0xFFC8102E.toInt()
    private const val BLACK = 0xFF14140F.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val EMPTY = 0x33FFFFFF
    private const val PLAYABLE = 0xFFFFC400.toInt()
    private const val CURSOR = 0xFF48E0FF.toInt()
    private const val TEXT = 0xFFEAF3EE.toInt()

    // `fill` paints solids, `stroke` paints lines and outlines, `text` paints labels.
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

    /** The tour state drawn around the game. */
    class Hud(
        val stage: Int,
        val type: StageType,
        val results: List<Int>,
        val gc: Int,
        val run: Int,
        val bestRun: Int,
        val stageFinished: Boolean,
        val tourFinished: Boolean,
        val lastResult: Int?,
    ) {
        val depth get() = type.depth
    }

    /**
     * Draws [game] into a [width] x [height] surface and reports where things landed, so a touch
     * can be turned back into a column or pile. Synchronized because the paints are shared.
     */
    @Synchronized
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        game: GolfGame,
        cursor: Int? = null,
        rain: CardRain? = null,
        hud: Hud? = null,
        res: Resources? = null,
    ): Layout {
        // face() reads this, so a draw without resources paints no face art, and those cards fall
        // back to the low suit glyph.
        resources = res
        fill.color = TABLE
        fill.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, width, height, fill)

        // Without a hud, the layout is sized for depth 5.
        val depth = hud?.depth ?: GolfGame.COLUMN_DEPTH

        val pad = width * 0.012f
        val hudH = height * 0.115f
        val gap = height * 0.045f
        val margin = width * 0.014f * 2

        // Seven columns with six gaps between them.
        val colWFromWidth = (width - margin - pad * 6) / GolfGame.COLUMNS
        val availH = height - margin - hudH - gap
        // Card height is chosen so a fully fanned stack of depth cards plus the largest pile fits
        // the available height. With depth 5 the divisor is 1 + 0.62 × 4 + 1.85 = 5.33, so 1000 px
        // available gives cards about 188 px tall.
        val colHFromDepth = availH / (1f + FAN_MAX * (depth - 1) + PILE_MAX)
        // The smaller of the width limit and the depth limit wins, so seven columns always fit
        // across and a full stack always fits down.
        val cardH = min(colWFromWidth * ASPECT, colHFromDepth)
        val cardW = cardH / ASPECT

        val pileH = cardH * PILE_SCALE
        // The stack band is measured against the base pile height, before the piles take any spare
        // room.
        val stackBand = availH - pileH
        // The fan spreads the stack to fill its band, clamped to 0.30–0.62 of a card. With cardH
        // 100, stackBand 400 and depth 5, (400 − 100) / 4 = 75, which is clamped to 62.
        val fan = ((stackBand - cardH) / (depth - 1)).coerceIn(cardH * FAN, cardH * FAN_MAX)
        val stackH = cardH + fan * (depth - 1)
        val spare = stackBand - stackH
        // Seventy percent of any height the stack leaves unused goes to the piles, but they never
        // exceed PILE_MAX card heights.
        val pileH2 = if (spare > 0) minOf(pileH + spare * 0.7f, cardH * PILE_MAX) else pileH
        val pileW = pileH2 / ASPECT
        val blockH = stackH + gap + pileH2 + hudH
        // blockH leaves out the margin, so this centres the columns, piles and status together and
        // splits the margin evenly above and below.
        val top = (height - blockH) / 2f
        val columnsWidth = GolfGame.COLUMNS * cardW + pad * 6
        val colLeft = (width - columnsWidth) / 2f

        val columns = ArrayList<RectF>(GolfGame.COLUMNS)
        for ((c, col) in game.columns.withIndex()) {
            val left = colLeft + c * (cardW + pad)
            val column = RectF(left, top, left + cardW, top + stackH)
            columns.add(column)
            if (col.isEmpty()) {
                drawSlot(canvas, RectF(left, top, left + cardW, top + cardH))
            } else {
                col.forEachIndexed { i, cardCode ->
                    val y = top + i * fan
                    // Every card except the last is covered by the next one, fan pixels lower, so
                    // only a strip of height fan shows. Passing fan as the visible height makes
                    // drawCard paint just a centred rank.
                    val covered = i < col.lastIndex
                    val rect = RectF(left, y, left + cardW, y + cardH)
                    drawCard(canvas, rect, cardCode, if (covered) fan else cardH)
                    // The cursor outline goes only around the last card in column c, which is the
                    // one fully shown.
                    if (!covered && cursor == c) outline(canvas, rect, CURSOR, cardW * 0.09f)
                }
            }
        }

        val pileTop = top + stackH + gap
        val pilesWidth = pileW * 2 + width * 0.09f
        val sLeft = (width - pilesWidth) / 2f
        val stock = RectF(sLeft, pileTop, sLeft + pileW, pileTop + pileH2)
        val waste = RectF(sLeft + pileW + width * 0.09f, pileTop, sLeft + pileW * 2 + width * 0.09f, pileTop + pileH2)
        if (game.stock.isEmpty()) {
            drawSlot(canvas, stock)
        } else {
            // Without a hud, the back shows stage 1 with a flat profile.
            drawBack(canvas, stock, game.stockLeft, hud?.stage ?: 1, hud?.type ?: StageType.FLAT)
        }
        drawCard(canvas, waste, game.wasteTop, pileH2)
        // CURSOR_STOCK stands for the stock; 0 to 6 are columns. Once the stock is empty it gets
        // no outline.
        if (cursor == GameStore.CURSOR_STOCK && !game.stock.isEmpty()) outline(canvas, stock, CURSOR, pileW * 0.09f)

        // The streak, in the gap between the columns and the piles; hidden once the stage is over.
        val run = hud?.run ?: 0
        if (run >= 3 && hud?.stageFinished != true) {
            drawBreakaway(canvas, width, top + stackH + gap * 0.5f, cardH, run)
        }

        drawStatus(canvas, width, pileTop + pileH2, hudH, game, hud)

        // A finished stage shows the banner even when the board is not cleared. The rain needs
        // game.won, so it only falls when every column is empty.
        val finished = hud?.stageFinished ?: game.won
        if (finished) {
            if (game.won) {
                rain?.let { it.resize(width, height); drawRain(canvas, it, cardW, cardH) }
            }
            drawBanner(canvas, width, height, game, hud)
        }
        return Layout(columns, stock, waste, cardW, cardH)
    }

    /** The streak pill: its wording and colour step up at 5 and at 10. */
    private fun drawBreakaway(canvas: Canvas, width: Float, cy: Float, cardH: Float, run: Int) {
        val label = when {
            run >= 10 -> "SOLO ATTACK ×$run"
            run >= 5 -> "BREAKAWAY ×$run"
            else -> "RUN ×$run"
        }
        text.style = Paint.Style.FILL
        text.textAlign = Paint.Align.CENTER
        text.textSize = cardH * 0.24f
        val w = text.measureText(label) + cardH * 0.34f
        val pill = RectF(width / 2f - w / 2, cy - cardH * 0.18f, width / 2f + w / 2, cy + cardH * 0.18f)
        fill.style = Paint.Style.FILL
        fill.color = if (run >= 5) PLAYABLE else 0xFF2A6F58.toInt()
        // A corner radius of half the height makes the pill a capsule.
        canvas.drawRoundRect(pill, pill.height() / 2, pill.height() / 2, fill)
        label(canvas, label, width / 2f, cy, text.textSize, if (run >= 5) BLACK else TEXT, null)
    }

    /** The victory shower: each flake is a card drawn at its own position and rotation. */
    private fun drawRain(canvas: Canvas, rain: CardRain, cardW: Float, cardH: Float) {
        // The rect is centred on the origin so the rotation turns each card about its own centre.
        val rect = RectF(-cardW / 2, -cardH / 2, cardW / 2, cardH / 2)
        for (flake in rain.flakes) {
            // Saving and restoring around each flake keeps one flake's translate and rotate from
            // carrying over to the next.
            canvas.save()
            canvas.translate(flake.x, flake.y)
            canvas.rotate(flake.rotation)
            drawCard(canvas, rect, flake.card, cardH)
            canvas.restore()
        }
    }

    /** The result sheet, drawn across the mat. */
    private fun drawBanner(canvas: Canvas, width: Float, height: Float, game: GolfGame, hud: Hud?) {
        val cleared = game.won
        val tour = hud?.tourFinished == true
        val accent = if (cleared || tour) MAILLOT_JAUNE else 0xFFBFD8CC.toInt()
        val (title, sub) = when {
            hud == null -> "ROUND COMPLETE" to "board cleared"
            hud.tourFinished -> "TOUR COMPLETE" to
                "GC +${hud.gc} · ${hud.results.count { it == 0 }} stage wins · best ×${hud.bestRun}"
            cleared -> "STAGE ${hud.stage} WIN" to "${hud.type.label} · no time lost · GC +${hud.gc}"
            else -> "STAGE ${hud.stage} DONE" to "+${hud.lastResult ?: game.cardsLeft} lost · GC +${hud.gc}"
        }
        val rect = RectF(width * 0.04f, height * 0.34f, width * 0.96f, height * 0.53f)
        val corner = rect.height() * 0.16f
        fill.style = Paint.Style.FILL
        fill.color = 0xF00A2A20.toInt()
        canvas.drawRoundRect(rect, corner, corner, fill)
        stroke.color = accent
        stroke.strokeWidth = rect.height() * 0.045f
        canvas.drawRoundRect(rect, corner, corner, stroke)
        text.textAlign = Paint.Align.CENTER
        label(canvas, title, rect.centerX(), rect.centerY() - rect.height() * 0.15f,
            fitText(title, rect.width() * 0.86f, rect.height() * 0.4f), accent, null)
        label(canvas, sub, rect.centerX(), rect.centerY() + rect.height() * 0.28f,
            fitText(sub, rect.width() * 0.88f, rect.height() * 0.18f), TEXT, null)
    }

    /** Paints text vertically centred on [cy] rather than sitting on it, with an optional [halo] outline. */
    private fun label(canvas: Canvas, s: String, cx: Float, cy: Float, size: Float, color: Int, halo: Int?) {
        // Alignment is not set here. It comes from text.textAlign as the caller left it.
        text.style = Paint.Style.FILL
        text.textSize = size
        val baseline = baselineFor(cy)
        if (halo != null) {
            // The halo is stroked first and the fill drawn over it, so only the outline beyond
            // each glyph shows.
            text.style = Paint.Style.STROKE
            text.strokeWidth = size * 0.14f
            text.strokeJoin = Paint.Join.ROUND
            text.color = halo
            canvas.drawText(s, cx, baseline, text)
            text.style = Paint.Style.FILL
        }
        text.color = color
        canvas.drawText(s, cx, baseline, text)
    }

    /** The baseline that centres the font's ascent-to-descent span on [cy]. */
    private fun baselineFor(cy: Float): Float {
        val m = text.fontMetrics
        // Ascent is negative. With ascent −30 and descent 8 the baseline is cy + 11, which puts
        // the glyphs' midpoint on cy.
        return cy - (m.ascent + m.descent) / 2f
    }

    /**
     * The stock's card back: the profile of the current stage, the stage number and the number
     * of cards left in the stock.
     */
    private fun drawBack(canvas: Canvas, rect: RectF, count: Int, stage: Int, type: StageType) {
        val corner = rect.width() * 0.13f
        fill.style = Paint.Style.FILL
        fill.color = BACK
        canvas.drawRoundRect(rect, corner, corner, fill)

        // The stage profile, clipped to the card and drawn up from its foot.
        canvas.save()
        val clip = Path().apply { addRoundRect(rect, corner, corner, Path.Direction.CW) }
        canvas.clipPath(clip)
        val heights = StageProfile.heights(stage, type)
        // A height of 1 reaches this line, 30% down the card. A height of 0 sits on the bottom
        // edge.
        val sea = rect.top + rect.height() * 0.30f
        val climbed = rect.bottom - sea
        // The first height lands on the left edge and the last on the right, so the profile needs
        // at least two heights.
        val step = rect.width() / (heights.size - 1)
        val road = Path()
        // The path starts and ends on the bottom corners, so the fill covers the ground under the
        // road.
        road.moveTo(rect.left, rect.bottom)
        for ((i, d) in heights.withIndex()) road.lineTo(rect.left + i * step, rect.bottom - d * climbed)
        road.lineTo(rect.right, rect.bottom)
        road.close()
        fill.color = when (type) {
            StageType.PROLOGUE, StageType.FLAT -> 0xFF2E7D4F.toInt()
            StageType.HILLY -> 0xFF9A6B33.toInt()
            StageType.MOUNTAIN, StageType.SUMMIT -> 0xFF7E879B.toInt()
        }
        canvas.drawPath(road, fill)
        stroke.color = when (type) {
            StageType.PROLOGUE, StageType.FLAT -> 0xFF5DBE86.toInt()
            StageType.HILLY -> 0xFFD3A164.toInt()
            StageType.MOUNTAIN, StageType.SUMMIT -> 0xFFE8EDF5.toInt()
        }
        stroke.strokeWidth = rect.width() * 0.022f
        canvas.drawPath(road, stroke)
        // The clip is dropped before the edge stroke so the half of the stroke outside the card is
        // not cut off.
        canvas.restore()

        stroke.color = CARD_EDGE
        stroke.strokeWidth = rect.width() * 0.035f
        canvas.drawRoundRect(rect, corner, corner, stroke)
        text.textAlign = Paint.Align.CENTER
        val label = "STAGE $stage"
        label(canvas, label, rect.centerX(), rect.top + rect.height() * 0.13f,
            fitText(label, rect.width() * 0.8f, rect.height() * 0.13f), BACK_LINE, null)
        // The halo uses the back colour so the count stays readable over the profile.
        label(canvas, count.toString(), rect.centerX(), rect.top + rect.height() * 0.34f,
            rect.height() * 0.30f, WHITE, BACK) // the count reads over the ground
    }

    private fun drawSlot(canvas: Canvas, rect: RectF) {
        val corner = rect.width() * 0.13f
        stroke.color = EMPTY
        stroke.strokeWidth = rect.width() * 0.04f
        canvas.drawRoundRect(rect, corner, corner, stroke)
    }

    private fun drawCard(canvas: Canvas, rect: RectF, card: Int, visible: Float) {
        val corner = rect.width() * 0.13f
        fill.style = Paint.Style.FILL
        fill.color = CARD
        canvas.drawRoundRect(rect, corner, corner, fill)
        stroke.color = CARD_EDGE
        stroke.strokeWidth = rect.width() * 0.035f
        canvas.drawRoundRect(rect, corner, corner, stroke)
        val ink = if (Card.isRed(card)) RED else BLACK
        val rank = Card.rankLabel(card)
        // A card less than 95% visible is a covered strip: it gets a centred rank sized to the
        // strip, with no art or suit.
        if (visible < rect.height() * 0.95f) {
            drawRank(canvas, rank, rect.centerX(), rect.top + visible / 2, rect.width() * 0.9f,
                visible * 0.82f, ink, Paint.Align.CENTER)
        } else {
            val art = face(card)
            if (art != null) {
                canvas.save()
                val clip = Path().apply { addRoundRect(rect, corner, corner, Path.Direction.CW) }
                canvas.clipPath(clip)
                // The art is scaled to the card's width, keeping its proportions, and pinned to
                // the bottom. The clip keeps it inside the rounded corners.
                val artH = rect.width() * art.height / art.width
                canvas.drawBitmap(art, null,
                    RectF(rect.left, rect.bottom - artH, rect.right, rect.bottom), bitmap)
                canvas.restore()
            }
            // The rank sits top-left; the suit goes top-right beside the face art, or low in the
            // middle when the card has none.
            drawRank(canvas, rank, rect.left + rect.width() * 0.10f, rect.top + rect.height() * 0.235f,
                rect.width() * 0.8f, rect.height() * 0.46f, ink, Paint.Align.LEFT)
            text.textAlign = Paint.Align.CENTER
            if (art != null) {
                label(canvas, Card.suitGlyph(card), rect.right - rect.width() * 0.21f,
                    rect.top + rect.height() * 0.225f, rect.height() * 0.216f, ink, null)
            } else {
                label(canvas, Card.suitGlyph(card), rect.centerX(), rect.bottom - rect.height() * 0.26f,
                    rect.height() * 0.32f, ink, null)
            }
        }
    }

    /** Paints the rank at [size], squeezed horizontally so it is never wider than [maxWidth]. */
    private fun drawRank(
        canvas: Canvas,
        rank: String,
        x: Float,
        cy: Float,
        maxWidth: Float,
        size: Float,
        ink: Int,
        align: Paint.Align,
    ) {
        // The scale is reset before measuring so an earlier squeeze does not skew the width. It is
        // reset again afterwards so later labels draw unsqueezed.
        text.textScaleX = 1f
        text.textSize = size
        val measured = text.measureText(rank)
        // For example, a rank measuring 120 px with maxWidth 90 is drawn at textScaleX 0.75.
        text.textScaleX = if (measured > maxWidth) maxWidth / measured else 1f
        text.textAlign = align
        label(canvas, rank, x, cy, size, ink, null)
        text.textScaleX = 1f
    }

    /** An outline that hugs the card's rounded corners rather than a square drawn around a round card. */
    private fun outline(canvas: Canvas, rect: RectF, color: Int, width: Float) {
        stroke.color = color
        stroke.strokeWidth = width
        val grown = RectF(rect)
        // A stroke straddles its path. Growing the rect by 0.4 of the width leaves a tenth of the
        // stroke over the card edge and the rest outside it.
        grown.inset(-width * 0.4f, -width * 0.4f)
        canvas.drawRoundRect(grown, rect.width() * 0.15f, rect.width() * 0.15f, stroke)
    }

    private fun drawStatus(canvas: Canvas, width: Float, top: Float, hudH: Float, game: GolfGame, hud: Hud?) {
        val side = width * 0.035f
        text.style = Paint.Style.FILL
        text.color = TEXT
        text.textSize = hudH * 0.38f
        if (hud == null) {
            text.textAlign = Paint.Align.CENTER
            canvas.drawText("${game.cardsLeft} left · ${game.stockLeft} in stock", width / 2f, top + hudH * 0.44f, text)
            return
        }
        text.textAlign = Paint.Align.LEFT
        canvas.drawText("Stage ${hud.stage}/${Tour.STAGES} · ${hud.type.label}", side, top + hudH * 0.40f, text)
        text.textAlign = Paint.Align.RIGHT
        canvas.drawText("${game.cardsLeft} left", width - side, top + hudH * 0.40f, text)
        drawTourStrip(canvas, width, side, top + hudH * 0.72f, hudH * 0.34f, hud)
    }

    /**
     * The 21 stage pips (stage wins yellow, other results pale, the current stage in the cursor
     * colour, the rest hollow) and the GC total.
     */
    private fun drawTourStrip(canvas: Canvas, width: Float, side: Float, cy: Float, h: Float, hud: Hud) {
        text.textAlign = Paint.Align.RIGHT
        text.textSize = h * 0.90f
        text.color = MAILLOT_JAUNE
        val gc = "GC +${hud.gc}"
        canvas.drawText(gc, width - side, cy + h * 0.35f, text)
        // The pips share whatever width is left of the GC text, with one side gap between them.
        val rightEdge = width - side - text.measureText(gc) - side
        val slot = (rightEdge - side) / Tour.STAGES
        val pip = min(slot * 0.32f, h * 0.42f)
        fill.style = Paint.Style.FILL
        for (i in 1..Tour.STAGES) {
            // Each pip is centred in its slot.
            val x = side + (i - 0.5f) * slot
            // Results are indexed by stage − 1, and a result of 0 counts as a stage win. Checks
            // run in order, so a stage that has a result never shows the cursor colour.
            val result = hud.results.getOrNull(i - 1)
            when {
                result == 0 -> { fill.color = MAILLOT_JAUNE; canvas.drawCircle(x, cy, pip, fill) }
                result != null -> { fill.color = TEXT; canvas.drawCircle(x, cy, pip * 0.8f, fill) }
                i == hud.stage -> { fill.color = CURSOR; canvas.drawCircle(x, cy, pip, fill) }
                else -> {
                    stroke.color = 0x55FFFFFF.toInt(); stroke.strokeWidth = pip * 0.4f
                    canvas.drawCircle(x, cy, pip * 0.62f, stroke)
                }
            }
        }
    }

    /** Returns [preferred], scaled down if [s] would be wider than [maxWidth] at that size. */
    private fun fitText(s: String, maxWidth: Float, preferred: Float): Float {
        text.textSize = preferred
        val measured = text.measureText(s)
        // For example, preferred 40 with measured 200 and maxWidth 150 gives 30. This leaves
        // text.textSize at the preferred size, but label() sets it again.
        return if (measured <= maxWidth) preferred else preferred * (maxWidth / measured)
    }

    /** Where everything landed, in pixels, so a touch can be routed back to the game. */
    class Layout(
        val columns: List<RectF>,
        val stock: RectF,
        val waste: RectF,
        val cardW: Float,
        val cardH: Float,
    )
}
