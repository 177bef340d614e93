/*
 * Builds Compose pieces for a voyage history view: a three-way time-filter tab row, a summary card
 * that totals a list of VoyageLog, and a card for a single voyage with its stats and actions. The
 * tabs and cards hold no data themselves. The filter choice, export, share and delete are all
 * handed back to the caller through callbacks, and the cards render whatever logs they are given.
 * The only local state is in the log card, which remembers whether its export menu and delete
 * dialog are open. Stored km and knots pass through formatDistance and formatSpeed to match the
 * user's SpeedUnit, and colors come from RpTheme through composable getters.
 */
package com.example.riverpilot.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.data.ExportService
import com.example.riverpilot.data.SpeedUnit
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.navigation.data.VoyageLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Boje ──────────────────────────────────────────────────────────────────────

private val VhMarineBlue @Composable get() = RpTheme.colors.background
/**
 * These getters are composable, so each read looks up the current RpTheme color. They can only be
 * used during composition, and they follow any change of theme.
 */
private val VhDarkNavy @Composable get() = RpTheme.colors.surfaceVariant
val VhSeaCyan @Composable get()  = RpTheme.colors.accent
val VhAmber @Composable get()    = RpTheme.colors.warning
val VhSeaGreen @Composable get() = RpTheme.colors.success
val VhOceanBlue @Composable get()= RpTheme.colors.info
val VhPanelLabel @Composable get()  = RpTheme.colors.textSecondary

// ── Filter tabs ───────────────────────────────────────────────────────────────

@Composable
fun VhFilterTabs(selected: TimeFilter, onSelect: (TimeFilter) -> Unit) {
    // The order of this list is the left-to-right order of the tabs, and weight(1f) below gives
    // each tab an equal share of the width.
    val tabs = listOf(TimeFilter.DAILY, TimeFilter.MONTHLY, TimeFilter.TOTAL)
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(VhDarkNavy, RoundedCornerShape(10.dp))
            .padding(RpTheme.spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.xs)
    ) {
        tabs.forEach { tab ->
            val active = selected == tab
            Box(
                modifier = Modifier.weight(1f)
                    .background(if (active) RpTheme.colors.surface else Color.Transparent, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The button only reports the tapped tab. The highlight moves only when the caller
                // passes that tab back as selected, so a caller that ignores onSelect leaves the
                // tabs unchanged.
                TextButton(onClick = { onSelect(tab) }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        when (tab) {
                            // This when has no else branch, so any new TimeFilter value needs its
                            // own label here before the code compiles.
                            TimeFilter.DAILY -> "Danas"
                            TimeFilter.MONTHLY -> "Mesec"
                            TimeFilter.TOTAL -> "Ukupno"
                        },
                        color = if (active) VhSeaCyan else VhPanelLabel,
                        style = RpTheme.type.label.copy(
                            fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal
                        )
                    )
                }
            }
        }
    }
}

// ── Summary kartica ───────────────────────────────────────────────────────────

@Composable
fun VhSummaryCard(logs: List<VoyageLog>, speedUnit: SpeedUnit) {
    // Totals cover whatever list is passed in, so the caller decides which voyages a filter
    // includes. Distance stays in km and time in seconds until they are formatted below.
    val totalDist = logs.sumOf { it.distanceKm }
    val totalTime = logs.sumOf { it.durationSeconds }
    // maxOfOrNull gives null for an empty list, so with no voyages the card shows 0.0 instead of
    // throwing, next to zero distance and "0m".
    val maxSpeed = logs.maxOfOrNull { it.maxSpeedKnots } ?: 0.0

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = RpTheme.colors.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(RpTheme.spacing.md),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(RpTheme.spacing.sm)
        ) {
            Text(
                "PREGLED  (${logs.size} plovidbi)",
                color = RpTheme.colors.textPrimary,
                style = RpTheme.type.overline
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                VhStatItem("Distanca", formatDistance(totalDist, speedUnit), VhAmber)
                // Total time goes through vhFmtTime, so any seconds past the last full minute are
                // dropped.
                VhStatItem("Ukupno", vhFmtTime(totalTime), RpTheme.colors.textPrimary)
                VhStatItem("Maks. SOG", formatSpeed(maxSpeed, speedUnit), VhSeaGreen)
            }
        }
    }
}

// ── Log kartica ───────────────────────────────────────────────────────────────

@Composable
fun VhLogCard(
    log: VoyageLog,
    speedUnit: SpeedUnit,
    onExport: (String) -> Unit,
    onDelete: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    hasBattery: Boolean = true,
    hasSonar: Boolean = true
) {
    // Remembered so the formatter is built once per card and not on every recomposition. Locale.US
    // keeps the pattern output the same whatever the device locale.
    val sdfDt = remember { SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.US) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Both flags belong to this card alone: one opens the export dropdown and the other the delete
    // dialog at the end of the function.
    var showExportMenu by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Keyed on uuid, so the URL is built once per voyage and kept across recompositions, and a
    // changed log with the same uuid reuses the earlier URL. A null result hides the map button
    // further down.
    val mapsUrl = remember(log.uuid) { ExportService.voyageToGoogleMapsUrl(log) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = RpTheme.colors.surface,
        border = BorderStroke(1.dp, RpTheme.colors.outline)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.md),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(RpTheme.spacing.xs)
        ) {
            // Naziv plovidbe
            if (log.name.isNotBlank()) {
                Text("⚓ ${log.name}", color = VhSeaCyan, style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold))
            }

            // Ruta
            if (log.departure.isNotBlank() || log.arrival.isNotBlank()) {
                // The route shows when at least one end is known, and a blank end prints as "?".
                // For example, a departure of "A" with a blank arrival gives "A → ?".
                Text(
                    "${log.departure.ifBlank { "?" }} → ${log.arrival.ifBlank { "?" }}",
                    color = VhPanelLabel, style = RpTheme.type.caption
                )
            }

            // Header: start time → end time + trajanje + akcije
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // weight(1f) lets the timestamp column take whatever width is left after the
                // duration and the action buttons.
                Column(Modifier.weight(1f)) {
                    // Naziv prikazujemo gore ako postoji — vreme je sekundarno (manje bold)
                    Text(
                        "▶ ${sdfDt.format(Date(log.startTimestamp))}",
                        color = if (log.name.isBlank()) VhSeaCyan else VhPanelLabel,
                        style = RpTheme.type.caption.copy(fontWeight = if (log.name.isBlank()) FontWeight.Bold else FontWeight.Normal)
                    )
                    // An endTimestamp of 0 or less is treated as no end time, so the second line
                    // is skipped.
                    if (log.endTimestamp > 0) {
                        Text("■ ${sdfDt.format(Date(log.endTimestamp))}", color = VhPanelLabel, style = RpTheme.type.caption)
                    }
                }
                Text(vhFmtTime(log.durationSeconds), color = RpTheme.colors.textPrimary, style = RpTheme.type.label.copy(fontWeight = FontWeight.SemiBold))
                // Share and delete appear only when their callbacks are passed; export is always
                // shown.
                if (onShare != null) {
                    TextButton(onClick = onShare, contentPadding = PaddingValues(horizontal = RpTheme.spacing.sm)) {
                        Icon(painterResource(android.R.drawable.ic_menu_share), null, Modifier.size(14.dp), tint = VhOceanBlue)
                        Spacer(Modifier.width(2.dp)); Text("Podeli", color = VhOceanBlue, style = RpTheme.type.caption)
                    }
                }
                if (onDelete != null) {
                    // Tapping delete only opens the confirmation dialog. onDelete itself runs from
                    // that dialog's confirm button.
                    TextButton(onClick = { showDeleteConfirm = true }, contentPadding = PaddingValues(horizontal = RpTheme.spacing.sm)) {
                        Icon(painterResource(android.R.drawable.ic_menu_delete), null, Modifier.size(14.dp), tint = RpTheme.colors.critical)
                        Spacer(Modifier.width(2.dp)); Text("Obriši", color = RpTheme.colors.critical, style = RpTheme.type.caption)
                    }
                }

                // Export dropdown
                Box {
                    TextButton(onClick = { showExportMenu = true }, contentPadding = PaddingValues(horizontal = RpTheme.spacing.sm)) {
                        Icon(painterResource(android.R.drawable.ic_menu_save), null, Modifier.size(14.dp), tint = VhOceanBlue)
                        Spacer(Modifier.width(2.dp)); Text("Export", color = VhOceanBlue, style = RpTheme.type.caption)
                    }
                    DropdownMenu(expanded = showExportMenu, onDismissRequest = { showExportMenu = false }, modifier = Modifier.background(RpTheme.colors.surfaceVariant)) {
                        // Each item closes the menu first and then passes its label ("CSV", "GPX"
                        // or "KML") to onExport. The caller decides what each string produces.
                        listOf("CSV" to VhSeaGreen, "GPX" to VhOceanBlue, "KML" to VhAmber).forEach { (fmt, color) ->
                            DropdownMenuItem(
                                text = { Text(fmt, color = color, style = RpTheme.type.label) },
                                onClick = { showExportMenu = false; onExport(fmt) }
                            )
                        }
                    }
                }
            }

            HorizontalDivider(color = RpTheme.colors.outline, thickness = 0.5.dp)

            // Stats
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceAround) {
                // Distance is stored in km and speeds in knots, and the helpers at the end of the
                // file convert both to the chosen unit.
                VhMetric("DIST", formatDistance(log.distanceKm, speedUnit), VhAmber)
                VhMetric("MAX", formatSpeed(log.maxSpeedKnots, speedUnit), VhSeaGreen)
                VhMetric("AVG", formatSpeed(log.avgSpeedKnots, speedUnit), VhOceanBlue)
                VhMetric("MIN", formatSpeed(log.minSpeedKnots, speedUnit), VhPanelLabel)
            }

            HorizontalDivider(color = RpTheme.colors.outline, thickness = 0.5.dp)

            // Start/End baterija i dubina samo za konfigurisane komponente
            if ((hasBattery && (log.startSoc > 0.0 || log.endSoc > 0.0)) || (hasSonar && (log.avgDepthM > 0.0 || log.minDepthM > 0.0))) {
                // The outer test keeps an empty row from being drawn, and each metric repeats its
                // own part of that test. For example, battery data with zero depths shows only the
                // two BAT items. A value of 0 counts as missing.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceAround) {
                    if (hasBattery && (log.startSoc > 0 || log.endSoc > 0)) VhMetric("BAT START", "${"%.0f".format(log.startSoc)}%", VhSeaCyan)
                    // End charge below 20 uses the critical color, so an endSoc of 15.0 shows
                    // "15%" in that color while 20.0 does not.
                    if (hasBattery && (log.startSoc > 0 || log.endSoc > 0)) VhMetric("BAT END", "${"%.0f".format(log.endSoc)}%",
                        if (log.endSoc < 20) RpTheme.colors.critical else VhSeaCyan)
                    // Depth is rounded to one decimal place, so an avgDepthM of 3.46 shows as "3.5
                    // m".
                    if (hasSonar && log.avgDepthM > 0) VhMetric("AVG DUBINA", "${"%.1f".format(log.avgDepthM)} m", VhOceanBlue)
                    if (hasSonar && log.minDepthM > 0) VhMetric("MIN DUBINA", "${"%.1f".format(log.minDepthM)} m", VhAmber)
                }
            }

            // Notes
            if (log.notes.isNotBlank()) {
                Text("📝 ${log.notes}", color = VhPanelLabel, style = RpTheme.type.caption, modifier = Modifier.padding(top = 2.dp))
            }

            // GPS trag indikator + dugme za mapu
            Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Only the number of track points is shown here; an empty track switches to the
                // warning text and the label color.
                Text(
                    if (log.gpsTrack.isNotEmpty()) "🛰 GPS trag: ${log.gpsTrack.size} tačaka" else "⚠ Nema GPS traga",
                    color = if (log.gpsTrack.isNotEmpty()) VhSeaGreen else VhPanelLabel,
                    style = RpTheme.type.caption
                )
                if (mapsUrl != null) {
                    // Tries the Google Maps app first by pinning the intent's package. If no
                    // activity can handle it, the ActivityNotFoundException branch sends the same
                    // URL to LocalUriHandler instead.
                    TextButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl)).apply { setPackage("com.google.android.apps.maps") }
                            try { context.startActivity(intent) }
                            catch (_: ActivityNotFoundException) { uriHandler.openUri(mapsUrl) }
                        },
                        contentPadding = PaddingValues(horizontal = RpTheme.spacing.sm, vertical = 2.dp)
                    ) {
                        Text("📍 Mapa", color = VhAmber, style = RpTheme.type.caption)
                    }
                }
            }
        }
    }

    // The dialog sits outside the Surface and needs both the flag and a non-null onDelete, so it
    // never shows without a callback to run.
    if (showDeleteConfirm && onDelete != null) {
        // With a blank name, the prompt falls back to "Plovidba" plus the start date. Confirm
        // clears the flag before calling onDelete, while dismissing or tapping Otkaži only clears
        // it.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text("Obriši plovidbu?", color = RpTheme.colors.critical, fontWeight = FontWeight.ExtraBold) },
            text = {
                val n = log.name.ifBlank { "Plovidba ${SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(log.startTimestamp))}" }
                Text("\"$n\" će biti trajno obrisana lokalno i sa servera.", color = RpTheme.colors.textSecondary, style = RpTheme.type.body)
            },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDelete() }) {
                    Text("OBRIŠI", color = RpTheme.colors.critical, fontWeight = FontWeight.ExtraBold)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Otkaži") } },
            containerColor = RpTheme.colors.surface, shape = RoundedCornerShape(14.dp)
        )
    }
}

/**
 * A label-over-value column for the summary card. It matches VhMetric except for its text styles:
 * caption and body here, overline and label there.
 */
@Composable
fun VhStatItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = VhPanelLabel, style = RpTheme.type.caption)
        Text(value, color = color, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * A smaller label-over-value column, used for each metric on the log card.
 */
@Composable
fun VhMetric(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = VhPanelLabel, style = RpTheme.type.overline)
        Text(value, color = color, style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * Integer division truncates. For example, 3725 s gives h = 1 and m = 2, shown as "1h 2m", and
 * under an hour only minutes appear, so 59 s gives "0m".
 */
fun vhFmtTime(seconds: Long): String {
    val h = seconds / 3600L
    val m = (seconds % 3600L) / 60L
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

/** A distance in km, in the unit that goes with the speed unit: nautical miles, km or miles. */
fun formatDistance(km: Double, unit: SpeedUnit): String = when (unit) {
    // Kilometres are divided by KM_PER_NM to get nautical miles. All three cases round to one
    // decimal place; for example, MPH with 16.09 km gives "10.0 mi".
    SpeedUnit.KNOTS -> "%.1f nm".format(km / KM_PER_NM)
    SpeedUnit.KMH -> "%.1f km".format(km)
    SpeedUnit.MPH -> "%.1f mi".format(km / 1.609)
}

/** A speed in knots, in [unit]. */
fun formatSpeed(knots: Double, unit: SpeedUnit): String = when (unit) {
    // Knots are shown unchanged. km/h multiplies by KM_PER_NM, and mph then divides by the same
    // 1.609 that formatDistance uses, so speed and distance stay consistent within one unit.
    SpeedUnit.KNOTS -> "%.1f čv".format(knots)
    SpeedUnit.KMH -> "%.1f km/h".format(knots * KM_PER_NM)
    SpeedUnit.MPH -> "%.1f mph".format(knots * KM_PER_NM / 1.609)
}
