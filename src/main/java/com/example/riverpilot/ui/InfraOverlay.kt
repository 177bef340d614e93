package com.example.riverpilot.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import com.example.riverpilot.hydrometeo.data.AisVessel
import com.example.riverpilot.hydrometeo.data.RiverBridge
import com.example.riverpilot.hydrometeo.data.RiverClearance
import com.example.riverpilot.hydrometeo.data.WaterLevelStation
import kotlin.math.abs
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * River Pilot — OSM infrastructure overlay.
 *
 *   • Bridges             → blue plate with a white arch, drawn above the bridge point.
 *   • Clearance           → small clearance_m pill hanging under the anchor; green normally,
 *                           amber-red for low-clearance rows (is_low=true).
 *   • Water gauges        → compact marker with short name + trend arrow + cm value.
 *                           Border colour: warning=orange, danger=red, normal=dark blue.
 *   • AIS vessels         → vessel triangle rotated to its course.  Green when moving,
 *                           grey otherwise; up to three blue cone dots above it.
 *
 * ── Anti-overlap ─────────────────────────────────────────────────────────────
 * Every anchor is projected via mapView.projection.toPixels() with an off-screen cull, and
 * a Bridge AND its Clearance are fused into ONE vertical "unit" drawn as a single column
 * (arch above the anchor, clearance chip below it) — never two independent floating glyphs.
 * Units are sorted by priority (low clearance → other clearance → bridge only) and anything
 * whose on-screen rect intersects an already-placed unit is SKIPPED, so units never produce
 * overlapping rectangles.  Density is further tamed by a zoom gate (minZoom).
 *
 * ── One-tap ──────────────────────────────────────────────────────────────────
 * Every drawn rect is registered in view space with a click handler (hit list, re-populated
 * each draw) and onSingleTapConfirmed only checks that list, returning true only when a
 * marker consumed the tap.
 */
internal class InfraOverlay(context: Context) : Overlay() {
    private val ctx = context.applicationContext
    private val density = ctx.resources.displayMetrics.density

    // ── Inputs (the bridge/clearance setters mark the fused units stale) ──
    var bridges: List<RiverBridge> = emptyList()
        set(v) { field = v; unitsDirty = true }
    var clearances: List<RiverClearance> = emptyList()
        set(v) { field = v; unitsDirty = true }
    var gauges: List<WaterLevelStation> = emptyList()
    var ais: List<AisVessel> = emptyList()
    /** Enabled layer keys ("bridges" | "clearance" | "water_level" | "ais"). */
    var enabledLayers: Set<String> = emptySet()
    /** Hide the markers below this zoom (their geographic density doesn't fit a city view). */
    var minZoom: Double = 11.0

    var onBridgeTap: ((RiverBridge) -> Unit)? = null
    var onClearanceTap: ((RiverClearance) -> Unit)? = null
    var onGaugeTap: ((WaterLevelStation) -> Unit)? = null

    private class Hit(val rect: RectF, val onTap: () -> Unit)
    private val hitRegions = ArrayList<Hit>()

    // Fused bridge+clearance units.  Static until the bridge or clearance data changes,
    // so cache it and rebuild only when those inputs change (the setters flip unitsDirty)
    // — draw() runs often, building a fresh sorted list every frame allocates + churns
    // the GC for no benefit.
    private var unitsDirty = true
    private var unitsCache: List<BridgeUnit> = emptyList()
    /**
     * The cache is rebuilt only through the bridges and clearances setters. Changing an element
     * inside an existing list does not mark it stale.
     */
    private fun units(): List<BridgeUnit> {
        if (unitsDirty) { unitsCache = buildUnits(); unitsDirty = false }
        return unitsCache
    }

    // ── Paints (allocated once; paint churn at map refresh rate is expensive) ──
    private val bridgeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2E6CA8.toInt(); style = Paint.Style.FILL          // steel blue
    }
    private val bridgeBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFEAF4FF.toInt(); style = Paint.Style.STROKE        // pale frame
        strokeWidth = 1.8f * density
    }
    private val archPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE               // the arch is the icon
        strokeWidth = 2.4f * density; strokeCap = Paint.Cap.ROUND
    }
    private val clrTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val anchorDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFEAF4FF.toInt(); style = Paint.Style.FILL
    }
    private val leaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99EAF4FF.toInt(); style = Paint.Style.STROKE
        strokeWidth = 1.4f * density
    }

    // Clearance chip
    private val clrBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val clrBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }

    // Water-level gauge marker
    private val gaugeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0055AA.toInt(); style = Paint.Style.FILL            // blue background
    }
    private val gaugeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.LEFT
        typeface = Typeface.MONOSPACE                                   // aligned numbers
    }
    private val gaugeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    // AIS vessel markers
    private val aisStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 1.5f * density
    }
    private val aisFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val coneFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0044FF.toInt(); style = Paint.Style.FILL            // bright blue cones
    }

    private data class BridgeUnit(val bridge: RiverBridge?, val clearance: RiverClearance?,
                                  val lat: Double, val lon: Double) {
        val isLow: Boolean get() = clearance?.isLow == true
        val priority: Int get() = when {
            isLow -> 0                 // clearance-critical first to land: they claim top spots
            clearance != null -> 1     // then the other clearance rows
            else -> 2                  // bridges without clearance fill whatever room is left
        }
    }

    /** Bridges ⋈ Clearance by name (or ~1e-5° proximity) → one unit each; clearance rows
     *  left unmatched become their own units. */
    private fun buildUnits(): List<BridgeUnit> {
        // Each clearance row is used at most once, and the first bridge in list order that matches
        // it by name or position claims it. A later bridge with the same name is left without a
        // clearance.
        val units = ArrayList<BridgeUnit>(bridges.size)
        val usedClr = HashSet<Int>()
        for (b in bridges) {
            // A 0,0 coordinate is treated as having no position, so that bridge is skipped. Any
            // clearance that would only have matched it stays free for the loop below.
            if (b.lat == 0.0 && b.lon == 0.0) continue
            var match: RiverClearance? = null
            for (i in clearances.indices) {
                if (i in usedClr) continue
                val c = clearances[i]
                if (c.name == b.name ||
                    (abs(c.lat - b.lat) < 1e-5 && abs(c.lon - b.lon) < 1e-5)
                ) { match = c; usedClr.add(i); break }
            }
            units.add(BridgeUnit(b, match, b.lat, b.lon))
        }
        for (i in clearances.indices) if (i !in usedClr) {
            val c = clearances[i]
            if (c.lat == 0.0 && c.lon == 0.0) continue
            units.add(BridgeUnit(null, c, c.lat, c.lon))
        }
        // sortedBy is stable, so units with equal priority keep their input order. That order
        // decides which unit wins a contested spot.
        return units.sortedBy { it.priority }
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws. Drawing in both passes would register every hit region
        // twice.
        if (shadow) return
        val zoom = mapView.zoomLevelDouble
        // Clear the hit list here as well, otherwise markers from the last zoomed-in frame could
        // still catch taps while nothing is drawn.
        if (zoom < minZoom) { hitRegions.clear(); return }
        val proj = mapView.projection
        // Hit regions are rebuilt on every draw, so a tap can only reach markers from the most
        // recent frame.
        hitRegions.clear()
        // The cull margin is in raw pixels and is not scaled by density. It keeps markers whose
        // anchor sits just off-screen but whose glyph still reaches into view.
        val margin = 120f
        val left = -margin; val top = -margin
        val right = canvas.width + margin; val bottom = canvas.height + margin

        val bridgesOn = "bridges" in enabledLayers
        val clearanceOn = "clearance" in enabledLayers

        // ── Bridges + clearance (fused units) ─────────────────────────────────────
        if (bridgesOn || clearanceOn) {
            val occupied = ArrayList<RectF>()     // on-screen rects of placed units (anti-overlap)
            for (u in units()) {
                val showBridge = bridgesOn && u.bridge != null
                val showClr = clearanceOn && u.clearance != null
                if (!showBridge && !showClr) continue
                val sp = proj.toPixels(GeoPoint(u.lat, u.lon), null)
                val cx = sp.x.toFloat(); val cy = sp.y.toFloat()
                if (cx < left || cx > right || cy < top || cy > bottom) continue

                // One vertical column: arch sign above the anchor, clearance chip below it.
                val archH = if (zoom < 13) 18f * density else 22f * density
                val archW = if (zoom < 13) 20f * density else 24f * density
                val clrH = 16f * density
                val gap = 2f * density
                // The column rect spans from the top of the arch plate, or half a chip height
                // above the anchor when there is no bridge, down past the chip. It is the only
                // area checked for overlap, so sizes changed in drawBridge or drawClearance need
                // to be changed here too.
                val colTop = if (showBridge) cy - archH - 9f * density else cy - clrH / 2f
                val colBottom = if (showClr) cy + 5f * density + clrH else cy + gap
                // As wide as the wider of the arch plate and the chip (its label plus padding, at
                // least 30 dp), as drawClearance lays it out.
                val colW = if (!showClr) archW else maxOf(archW, 30f * density, 14f * density +
                    clrTextPaint.apply { textSize = 10f * density }.measureText(clearanceLabel(u.clearance!!)))
                val unitRect = RectF(cx - colW / 2, colTop, cx + colW / 2, colBottom)
                // Placement is first come, first served in priority order. A low-clearance unit
                // that lands first stays, and any later unit that touches its rect is dropped for
                // this frame.
                if (occupied.any { RectF.intersects(it, unitRect) }) continue    // anti-overlap skip
                occupied.add(unitRect)
                canvas.drawCircle(cx, cy, 2.5f * density, anchorDot)             // exact-position anchor

                if (showBridge) drawBridge(canvas, cx, cy, archW, archH, u.bridge!!)
                if (showClr) drawClearance(canvas, cx, cy, u.clearance!!)
            }
        }

        // ── Water gauges ──────────────────────────────────────────────────────────
        if ("water_level" in enabledLayers) {
            for (s in gauges) {
                if (!s.hasCoords) continue
                if (s.lat == 0.0 && s.lon == 0.0) continue
                val sp = proj.toPixels(GeoPoint(s.lat, s.lon), null)
                val sx = sp.x.toFloat(); val sy = sp.y.toFloat()
                if (sx < left || sx > right || sy < top || sy > bottom) continue
                drawGauge(canvas, sx, sy, s)
            }
        }

        // ── AIS vessels ───────────────────────────────────────────────────────────
        if ("ais" in enabledLayers) {
            for (v in ais) {
                if (v.lat == 0.0 && v.lon == 0.0) continue
                val sp = proj.toPixels(GeoPoint(v.lat, v.lon), null)
                val sx = sp.x.toFloat(); val sy = sp.y.toFloat()
                if (sx < left || sx > right || sy < top || sy > bottom) continue
                drawAis(canvas, sx, sy, v)
            }
        }
    }

    /** Rounded plate with the white arch, above the anchor.  Anchor = bridge point. */
    private fun drawBridge(
        canvas: Canvas, cx: Float, cy: Float, w: Float, h: Float, b: RiverBridge,
    ) {
        val archH = 8f * density
        // The plate's bottom edge sits 9 dp above the anchor, and its top is h above that. With h
        // = 22 dp, the plate spans from cy-31dp to cy-9dp, which matches colTop in draw().
        val top = cy - 9f * density - h
        // Plate below the arch.
        val deck = RectF(cx - w / 2, top + archH * 1.0f, cx + w / 2, cy - 9f * density)
        canvas.drawRoundRect(deck, 4f * density, 4f * density, bridgeFill)
        canvas.drawRoundRect(deck, 4f * density, 4f * density, bridgeBorder)
        // White arch.
        val arch = Path().apply {
            moveTo(deck.left + deck.width() * 0.16f, top + archH)
            // The control point is 2 dp above the plate top, so the white curve bulges above the
            // plate's upper edge.
            quadTo(deck.centerX(), top - 2f * density, deck.right - deck.width() * 0.16f, top + archH)
        }
        canvas.drawPath(arch, archPaint)
        // Leader to the true coordinate.
        canvas.drawLine(cx, cy - 9f * density, cx, cy, leaderPaint)

        // The tap area covers the arch band as well as the deck, from the plate top down to the
        // leader start.
        val rect = RectF(deck.left, top, deck.right, cy - 9f * density)
        hitRegions.add(Hit(rect) { onBridgeTap?.invoke(b) })
    }

    private fun clearanceLabel(clr: RiverClearance) = clr.clearanceM?.let { "%.1fm".format(it) } ?: "?m"

    /** Small pill under the anchor: green normally, amber-red when the row is low. */
    private fun drawClearance(canvas: Canvas, cx: Float, cy: Float, clr: RiverClearance) {
        // A null clearance still gets a chip, shown as "?m". Otherwise one decimal is used, so
        // 3.46 becomes "3.5m".
        val label = clearanceLabel(clr)
        val low = clr.isLow
        val textSize = 10f * density
        clrTextPaint.textSize = textSize
        val tw = clrTextPaint.measureText(label)
        val padH = 7f * density; val padV = 3f * density
        // The 30 dp minimum keeps short labels from producing a chip narrower than a comfortable
        // tap target.
        val w = (tw + 2 * padH).coerceAtLeast(30f * density)
        val h = textSize + 2 * padV
        val top = cy + 5f * density
        val chip = RectF(cx - w / 2, top, cx + w / 2, top + h)
        clrBgPaint.color = if (low) 0xFFC85A1B.toInt() else 0xFF1D7A55.toInt()
        clrBorderPaint.color = if (low) 0xFFFF8800.toInt() else 0xFF44DD88.toInt()
        canvas.drawRoundRect(chip, 4f * density, 4f * density, clrBgPaint)
        canvas.drawRoundRect(chip, 4f * density, 4f * density, clrBorderPaint)
        canvas.drawLine(cx, cy, cx, top, leaderPaint)
        // Adding ascent and descent and halving the sum centres the text's vertical extent on the
        // chip centre. Ascent is negative, so this moves the baseline down.
        val baseline = chip.centerY() - (clrTextPaint.descent() + clrTextPaint.ascent()) / 2
        canvas.drawText(label, cx, baseline, clrTextPaint)
        hitRegions.add(Hit(RectF(chip)) { onClearanceTap?.invoke(clr) })
    }

    // ── Water level gauge marker ──────────────────────────────────────────────────
    /**
     * Compact marker: "44M ↑ 312cm"
     * Border colour: orange = warning, red = danger, dark-blue = normal.
     */
    private fun drawGauge(canvas: Canvas, cx: Float, cy: Float, s: WaterLevelStation) {
        val id = s.name.take(4).uppercase()
        val arrow = when (s.trend) { "rising" -> "↑"; "falling" -> "↓"; else -> "→" }
        val label = "$id $arrow ${s.level}cm"

        // A zero or negative threshold counts as unset, so a level of 0 cm never flags danger on
        // its own.
        val isDanger = s.dangerLevel > 0 && s.level >= s.dangerLevel
        // The station's own warning flag raises a warning even when no numeric threshold is set.
        // Danger still takes precedence for the colour.
        val isWarning = s.warning || (s.warningLevel > 0 && s.level >= s.warningLevel)

        val textSize = 10f * density
        gaugeText.textSize = textSize
        val padH = 6f * density; val padV = 3f * density
        val tw = gaugeText.measureText(label)
        val w = tw + 2 * padH
        val h = textSize + 2 * padV
        val rx = cx + 4f * density
        val rect = RectF(rx, cy - h / 2, rx + w, cy + h / 2)

        gaugeBorderPaint.color = when {
            isDanger -> 0xFFFF0000.toInt()
            isWarning -> 0xFFFF8800.toInt()
            else -> 0xFF003399.toInt()
        }
        gaugeBorderPaint.strokeWidth = (if (isDanger) 2.5f else if (isWarning) 2.0f else 1.5f) * density

        canvas.drawRoundRect(rect, 3f * density, 3f * density, gaugeFill)
        canvas.drawRoundRect(rect, 3f * density, 3f * density, gaugeBorderPaint)
        // anchor dot
        canvas.drawCircle(cx, cy, 2.5f * density, anchorDot)
        val baseline = rect.centerY() - (gaugeText.descent() + gaugeText.ascent()) / 2
        canvas.drawText(label, rx + padH, baseline, gaugeText)
        // Gauge taps are registered only while a callback exists. A gauge drawn before a callback
        // is set stays untappable until the next draw.
        onGaugeTap?.let { cb -> hitRegions.add(Hit(RectF(rect)) { cb(s) }) }
    }

    // ── AIS vessel triangle ───────────────────────────────────────────────────────
    /**
     * Draws a vessel as a course-rotated triangle.
     * - Grey       : speed ≤ 0.5 kn or unknown
     * - Green      : vessel moving
     * - Cone dots  : dangerous cargo (at least one) or the vessel's cone count, at most 3
     */
    private fun drawAis(canvas: Canvas, cx: Float, cy: Float, v: AisVessel) {
        val s = 13f * density
        // An unknown speed counts as 0 kn, so the vessel is drawn grey like a stationary one.
        val speedKn = (v.speedKn ?: 0.0)
        val moving = speedKn > 0.5
        aisFill.color = when {
            !moving -> 0xFF888888.toInt()           // stationary / unknown — grey
            else -> 0xFF00CC44.toInt()              // moving — green
        }

        // A missing course draws the apex straight up. Canvas.rotate turns clockwise, matching a
        // course measured clockwise from north.
        val courseDeg = (v.course ?: 0.0).toFloat()
        canvas.save()
        canvas.rotate(courseDeg, cx, cy)
        val tri = Path().apply {
            moveTo(cx, cy - s)
            lineTo(cx - s * 0.62f, cy + s * 0.70f)
            lineTo(cx + s * 0.62f, cy + s * 0.70f)
            close()
        }
        canvas.drawPath(tri, aisFill)
        canvas.drawPath(tri, aisStroke)
        canvas.restore()

        // Cone indicator: dots above the vessel
        val cones = if (v.dangerous && v.cones == 0) 1 else v.cones.coerceIn(0, 3)
        if ((v.dangerous || v.cones > 0) && cones > 0) {
            val dotR = 4.5f * density
            val gap = 7f * density
            // Spacing is measured centre to centre. For 3 cones, with dotR = 4.5 dp and gap = 7
            // dp, totalW is 18.5 dp and startX is cx - 7 dp, giving dots at cx - 7, cx and cx + 7
            // dp.
            val totalW = cones * dotR + (cones - 1) * (gap - dotR)
            val startX = cx - totalW / 2 + dotR / 2
            repeat(cones) { i ->
                canvas.drawCircle(i * gap + startX, cy - s - 5f * density, dotR / 2, coneFill)
            }
        }
    }

    // ── One-tap hit testing ──────────────────────────────────────────────────────
    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        val tx = e.x; val ty = e.y
        // Walk the list backwards so the region registered last, which was drawn on top, gets the
        // tap first. Only the first match fires, and the true return stops the map from also
        // handling the tap.
        for (i in hitRegions.indices.reversed()) {
            val h = hitRegions[i]
            if (h.rect.contains(tx, ty)) { h.onTap(); return true }
        }
        return false
    }
}
