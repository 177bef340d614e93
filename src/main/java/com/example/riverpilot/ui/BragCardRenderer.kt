package com.example.riverpilot.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import com.example.riverpilot.navigation.data.GpsPoint

/**
 * Renders a 1080×1350 (4:5) share card for a recorded voyage using plain
 * Android Canvas/Bitmap drawing.
 */
object BragCardRenderer {

    data class Data(
        val vesselName: String,
        val captainName: String,
        val distanceKm: Double,
        val durationSeconds: Long,
        val voyageNumber: Int,
        val founderSeq: Int?,          // null = not eligible for the badge
        val routeLabel: String,
        val track: List<GpsPoint>,
        val landingUrl: String,
    )

    private const val BG = 0xFF001F3F.toInt()
    private const val PANEL = 0xFF002A52.toInt()
    private const val CYAN = 0xFF2DD4DD.toInt()
    private const val GOLD = 0xFFFFC857.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val MUTED = 0xFF5588AA.toInt()
    /**
     * The alpha of 0x40 draws the track faintly so the text on top stays readable.
     */
    private const val TRACK_LINE = 0x402DD4DD

    private const val W = 1080
    private const val H = 1350
    private const val MARGIN = 70f

    /**
     * Creates a new bitmap on every call; nothing is cached between calls.
     */
    fun render(d: Data): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(BG)

        val card = RectF(MARGIN, MARGIN, W - MARGIN, H - MARGIN)
        c.drawRoundRect(card, 40f, 40f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PANEL })
        c.drawRoundRect(card, 40f, 40f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3f; color = 0x552DD4DD
        })

        val inner = 60f
        val left = card.left + inner
        val right = card.right - inner

        // Stylized track thumbnail – normalized lat/lon drawn behind the
        // text, no map tiles.
        drawTrack(c, d.track, RectF(card.left + 40f, card.centerY() - 120f, card.right - 40f, card.bottom - 260f))

        val tBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        fun paint(size: Float, col: Int, bold: Boolean = false, right: Boolean = false) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = col
                textSize = size
                typeface = if (bold) tBold else Typeface.DEFAULT
                textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
            }

        var y = card.top + 110f

        // Header: product wordmark + the founder badge when founderSeq is set.
        c.drawText("RIVERPILOT", left, y, paint(64f, CYAN, bold = true))
        // The badge is right-aligned on the header baseline; its pill extends 36 px left of the
        // measured text width so the text sits 16 px inside the right edge.
        d.founderSeq?.let { seq ->
            val badge = "OSNIVAC #$seq"
            val p = paint(34f, GOLD, bold = true, right = true)
            val tw = p.measureText(badge)
            val br = RectF(right - tw - 36f, y - 48f, right + 4f, y + 14f)
            c.drawRoundRect(br, 30f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x22FFC857 })
            c.drawRoundRect(br, 30f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 2f; color = 0x88FFC857.toInt()
            })
            c.drawText(badge, right - 16f, y, p)
        }
        // The header advance is applied whether or not the badge was drawn, so the layout below
        // does not shift.
        y += 90f

        // Vessel + captain + route
        val who = listOfNotNull(d.vesselName.takeIf { it.isNotBlank() },
            d.captainName.takeIf { it.isNotBlank() }?.let { "Kapetan $it" })
            .joinToString("  ·  ")
        // When both names are blank the joined string is empty and a generic title is drawn
        // instead.
        c.drawText(who.ifBlank { "Plovidba" }, left, y, paint(50f, WHITE, bold = true)); y += 50f
        // Without a route label the voyage number becomes the subtitle itself; with one, it is
        // appended after the label so it appears exactly once.
        val sub = d.routeLabel.ifBlank { "Plovidba #${d.voyageNumber}" }
        c.drawText(if (d.routeLabel.isNotBlank()) "$sub  ·  Plovidba #${d.voyageNumber}" else sub,
            left, y, paint(34f, MUTED))
        y += 90f

        // Stat row: two equally-weighted figures.
        val statW = (right - left - 40f) / 2f
        // The two stat boxes split the inner width equally, leaving a 40 px gap between them.
        drawStat(c, left, y, statW, "%.1f km".format(d.distanceKm), "PREĐENO")
        drawStat(c, left + statW + 40f, y, statW, formatDuration(d.durationSeconds), "TRAJANJE")

        // Footer: landing URL + beta note.
        val land = d.landingUrl.ifBlank { "landing.example" }
            .removePrefix("https://").removeSuffix("/")
        // The footer text is placed 70 px above the card bottom, below the track area, which ends
        // 260 px above it.
        c.drawText(land, left, card.bottom - 70f, paint(36f, CYAN))
        c.drawText("besplatna beta", right, card.bottom - 70f, paint(32f, MUTED, right = true))

        return bmp
    }

    private fun drawTrack(c: Canvas, track: List<GpsPoint>, area: RectF) {
        // One point cannot form a path, so tracks with fewer than two points draw nothing.
        if (track.size < 2) return
        val lats = track.map { it.latitude }; val lons = track.map { it.longitude }
        val minLat = lats.min(); val maxLat = lats.max()
        val minLon = lons.min(); val maxLon = lons.max()
        // A track with no latitude spread would divide by zero when normalising, so the thumbnail
        // is skipped; the same holds for longitude below.
        val dLat = (maxLat - minLat).takeIf { it > 1e-9 } ?: return
        val dLon = (maxLon - minLon).takeIf { it > 1e-9 } ?: return
        val path = Path()
        // Each axis is stretched to fill the area on its own, so the track's aspect ratio is not
        // kept.
        track.forEachIndexed { i, pt ->
            val x = area.left + (area.width() * ((pt.longitude - minLon) / dLon)).toFloat()
            // flip Y: higher latitude = further north = higher on the canvas
            val y = area.bottom - (area.height() * ((pt.latitude - minLat) / dLat)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        c.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 6f; color = TRACK_LINE
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        })
    }

    private fun drawStat(c: Canvas, x: Float, y: Float, w: Float, value: String, label: String) {
        val rect = RectF(x, y, x + w, y + 200f)
        c.drawRoundRect(rect, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x0DFFFFFF })
        c.drawText(value, rect.centerX(), rect.centerY() + 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CYAN; textSize = 76f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        })
        c.drawText(label, rect.centerX(), rect.bottom - 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MUTED; textSize = 30f; textAlign = Paint.Align.CENTER
        })
    }

    /**
     * Seconds are truncated, not rounded: 3725 s gives "1h 2min" and 59 s gives "0min".
     */
    private fun formatDuration(sec: Long): String {
        val h = sec / 3600; val m = (sec % 3600) / 60
        return if (h > 0) "${h}h ${m}min" else "${m}min"
    }
}
