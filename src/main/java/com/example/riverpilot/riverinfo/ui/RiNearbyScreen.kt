/*
 * Shows the river reports near the user's position and lets the user confirm or deny each one.
 * RiNearbyScreen collects the nearby reports, report types, position and configuration from
 * AppViewModel. It shows an empty state when there are no reports, or otherwise a lazy list of
 * RiReportCard items. Each card finds its report type, formats the report's age and distance, and
 * shows who reported it and a status badge. The card's confirm and deny buttons call back into the
 * screen, which passes them to viewModel.confirmRiReport. Theme colors are read once in the screen
 * and passed down to each card as parameters.
 */
package com.example.riverpilot.riverinfo.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.riverinfo.data.RiReport
import com.example.riverpilot.riverinfo.data.RiReportType
import com.example.riverpilot.riverinfo.data.formatRiDist
import com.example.riverpilot.ui.AppViewModel

/**
 * Entry point for the nearby-reports list; onNavigateBack and onReportNew are only invoked from UI
 * events, never during composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RiNearbyScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit,
    onReportNew: () -> Unit,
) {
    // These local palette values are passed into each RiReportCard, so the card's confirm, deny
    // and badge colors follow the same theme roles as the screen.
    val colors = com.example.riverpilot.designsystem.RpTheme.colors
    // Semantic palette (driven by RpTheme, no raw hex).
    val marineBlue = colors.background
    val darkNavy = colors.surfaceVariant
    val seaCyan = colors.accent
    val panelLabel = colors.textSecondary
    val seaGreen = colors.success
    val errorRed = colors.critical

    // Each collectAsState recomposes the screen whenever its flow emits, so the list, header count
    // and radius text follow the view model without manual refresh.
    val reports by viewModel.nearbyReports.collectAsState()
    val reportTypes by viewModel.riReportTypes.collectAsState()
    val dashState by viewModel.uiState.collectAsState()
    val riConfig by viewModel.riConfig.collectAsState()
    var isRefreshing by remember { mutableStateOf(false) }

    // The list is loaded for the position, and again whenever the position changes.
    LaunchedEffect(dashState.latitude, dashState.longitude) { viewModel.loadNearbyReports() }

    // Looks up the type definition matching a report's type id.
    fun typeFor(report: RiReport): RiReportType? = reportTypes.find { it.id == report.typeId }

    // Scaffold padding is forwarded to both the empty state and the list, so neither draws under
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Prijave u blizini", color = seaCyan, fontWeight = FontWeight.Bold)
                        // The count and radius subtitle appears only when at least one report
                        // exists; the radius is truncated by toInt, so 2.7 km shows as 2 km.
                        if (reports.isNotEmpty()) {
                            Text(
                                "${reports.size} aktivnih · radijus ${riConfig.nearbyRadiusKm.toInt()} km",
                                color = panelLabel, style = com.example.riverpilot.designsystem.RpTheme.type.caption,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, "Nazad", tint = seaCyan)
                    }
                },
                actions = {
                    TextButton(onClick = onReportNew) {
                        Text("+ Prijavi", color = seaCyan, fontWeight = FontWeight.Bold)
                    }

                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkNavy),
            )
        },
        containerColor = marineBlue,
    ) { padding ->
        if (reports.isEmpty()) {
            // With no reports, the empty state reuses the same truncated radius in its title, and
            // its action opens the same new-report flow as the top bar button.
            com.example.riverpilot.ui.RpEmptyState(
                title = "Nema prijava u radijusu ${riConfig.nearbyRadiusKm.toInt()} km",
                modifier = Modifier.padding(padding),
                icon = "🌊",
                subtitle = "Prve na reci? Prijavite opasnost kako biste upozorili druge kapetane.",
                actionLabel = "Prijavi informaciju",
                onAction = onReportNew,
            )
        } else {
            // Padding from the theme spacing applies around the whole list, while spacedBy adds
            // the gap between cards only.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(com.example.riverpilot.designsystem.RpTheme.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(com.example.riverpilot.designsystem.RpTheme.spacing.md),
            ) {
                // Keying items by report id keeps each card's identity stable when the list
                // reorders or refreshes; Compose lazy lists throw if two items share the same key,
                // so ids must be unique in the list. A report whose typeId matches no type gets a
                // null type, and the card then falls back to default icon, label and color.
                items(reports, key = { it.id }) { report ->
                    RiReportCard(
                        report = report,
                        type = typeFor(report),
                        onConfirm = { viewModel.confirmRiReport(report.id, "confirm") },
                        onDeny = { viewModel.confirmRiReport(report.id, "deny") },
                        seaCyan = seaCyan, panelLabel = panelLabel, errorRed = errorRed, seaGreen = seaGreen
                    )
                }
                // An extra trailing spacer adds room below the last card on top of the content
                // padding.
                item {
                    Spacer(Modifier.height(com.example.riverpilot.designsystem.RpTheme.spacing.lg))
                }
            }
        }
    }
}



/**
 * Renders one report as a card with a header row (icon, text block, status badge), an optional
 * description and a row of two vote buttons whose counts come straight from the report.
 */
@Composable
private fun RiReportCard(
    report: RiReport,
    type: RiReportType?,
    onConfirm: () -> Unit,
    onDeny: () -> Unit,
    seaCyan: androidx.compose.ui.graphics.Color,
    panelLabel: androidx.compose.ui.graphics.Color,
    errorRed: androidx.compose.ui.graphics.Color,
    seaGreen: androidx.compose.ui.graphics.Color,
) {
    val colors = com.example.riverpilot.designsystem.RpTheme.colors
    // The type's color string is parsed with android.graphics.Color.parseColor, which throws on a
    // string it cannot read; the catch then uses the same default constant, so a bad color never
    // breaks the card. A null type uses the default string directly.
    val accentColor = try {
        val hex = type?.color ?: "#FF6B35"
        androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        androidx.compose.ui.graphics.Color(0xFFFF6B35)
    }
    val ageText = formatReportAge(report.reportedAt)
    // takeIf turns an empty result into null, so the distance text is left out entirely instead of
    // showing an empty label.
    val distText = formatRiDist(report.distanceM).takeIf { it.isNotEmpty() }

    androidx.compose.material3.Surface(
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(com.example.riverpilot.designsystem.RpTheme.spacing.lg)) {
            // Row 1: icon + label + badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(com.example.riverpilot.designsystem.RpTheme.spacing.md),
            ) {
                // Icon box
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = accentColor.copy(alpha = 0.15f),
                ) {
                    Text(
                        text = type?.icon ?: "⚠️",
                        modifier = Modifier.padding(com.example.riverpilot.designsystem.RpTheme.spacing.sm),
                        fontSize = 24.sp,
                    )
                }
                // weight(1f) makes this text block take all leftover width, which pushes the badge
                // to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    // The label comes from labelSr, or from labelEn when labelSr is blank. If the
                    // type is null, or labelSr itself is null, the chain yields null and the raw
                    // typeId is shown, even when labelEn exists.
                    Text(
                        text = type?.labelSr?.ifBlank { type.labelEn } ?: report.typeId,
                        color = colors.textPrimary,
                        style = com.example.riverpilot.designsystem.RpTheme.type.body.copy(fontWeight = FontWeight.Bold)
                )
                    Row(horizontalArrangement = Arrangement.spacedBy(com.example.riverpilot.designsystem.RpTheme.spacing.sm), verticalAlignment = Alignment.Top) {
                        Text(
                            "🕐 $ageText",
                            color = panelLabel, style = com.example.riverpilot.designsystem.RpTheme.type.caption,
                        )
                        if (distText != null) {
                            Text(
                                "📍 $distText",
                                color = panelLabel, style = com.example.riverpilot.designsystem.RpTheme.type.caption,
                            )
                        }

                    }
                    // An admin reporterId shows a fixed label. Otherwise a null or blank name
                    // falls back to "Kapetan", and a non-blank vessel is appended, so a null name
                    // with vessel "Sava" gives "Kapetan / Sava".
                    val reporterDisplay = when {
                        report.reporterId == "admin" -> "Admin"
                        else -> {
                            val name = report.reporterName.takeIf { it.isNullOrBlank().not() } ?: "Kapetan"
                            val vessel = report.reporterVessel.takeIf { it.isNullOrBlank().not() }
                            if (vessel != null) "$name / $vessel" else name
                        }
                    }

                    Text(
                    "👤 $reporterDisplay",
                    color = panelLabel.copy(alpha = 0.7f),
                    style = com.example.riverpilot.designsystem.RpTheme.type.caption,
                )
                }

                // Only "confirmed" and "disputed" get their own colors; any other status,
                // including unknown or misspelled values, is shown as active in the type's accent
                // color.
                val (badgeColor, badgeTxt) = when (report.status) {
                    "confirmed" -> seaGreen to "✓ Potvrđeno"
                    "disputed"  -> colors.warning to "? Sporno"
                    else        -> accentColor to "Aktivno"
                }
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = badgeColor.copy(alpha = 0.15f),
                ) {
                    Text(
                        text = badgeTxt,
                        modifier = Modifier.padding(horizontal = com.example.riverpilot.designsystem.RpTheme.spacing.sm, vertical = com.example.riverpilot.designsystem.RpTheme.spacing.xs),
                        color = badgeColor,
                        style = com.example.riverpilot.designsystem.RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }

            // Row 2: description (optional)
            if (report.description.isNotBlank()) {
                // The spacer sits inside the condition, so cards without a description have no gap
                // between the header and the divider.
                androidx.compose.foundation.layout.Spacer(Modifier.height(com.example.riverpilot.designsystem.RpTheme.spacing.sm))
                Text(
                    report.description,
                    color = panelLabel, style = com.example.riverpilot.designsystem.RpTheme.type.body,
                    
                )
            }

            // Row 3: actions
            androidx.compose.foundation.layout.Spacer(Modifier.height(com.example.riverpilot.designsystem.RpTheme.spacing.md))
            // The divider has equal spacers above and below it, which separates the vote buttons
            // from the content.
            HorizontalDivider(thickness = 0.5.dp, color = colors.outline)
            androidx.compose.foundation.layout.Spacer(Modifier.height(com.example.riverpilot.designsystem.RpTheme.spacing.md))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(com.example.riverpilot.designsystem.RpTheme.spacing.sm),
            ) {
                // Both buttons use weight(1f), so they split the row width equally. Their height
                // uses the theme's minimum touch size.
                OutlinedButton(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f).height(com.example.riverpilot.designsystem.RpTheme.dimens.touchMin),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = seaGreen),
                    border = BorderStroke(1.dp, seaGreen.copy(alpha = 0.5f)),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = com.example.riverpilot.designsystem.RpTheme.spacing.sm),
                ) {
                    // The count shown is the report's own confirmedCount. It changes only when the
                    // nearby reports flow emits a report with a new value, not when the button is
                    // tapped.
                    Text("✓ Potvrdi  ${report.confirmedCount}", style = com.example.riverpilot.designsystem.RpTheme.type.label)
                }
                OutlinedButton(
                    onClick = onDeny,
                    modifier = Modifier.weight(1f).height(com.example.riverpilot.designsystem.RpTheme.dimens.touchMin),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = errorRed),
                    border = BorderStroke(1.dp, errorRed.copy(alpha = 0.5f)),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = com.example.riverpilot.designsystem.RpTheme.spacing.sm),
                ) {
                    // The deny button mirrors the confirm button, using errorRed and deniedCount.
                    Text("✗ Odbaci  ${report.deniedCount}", style = com.example.riverpilot.designsystem.RpTheme.type.label)
                }
            }
        }
    }
}

/**
 * Turns a timestamp string into a short relative age label, and returns an empty string for
 * anything that cannot be parsed.
 */
private fun formatReportAge(isoString: String): String {
    return try {
        // Replacing a space with T lets "2024-05-01 10:00:00+02:00" style strings parse as ISO.
        // OffsetDateTime.parse still needs an offset, so a string without one throws and gives "".
        val cleaned = isoString.replace(' ', 'T')
        val dt = java.time.OffsetDateTime.parse(cleaned)
        // Now is taken in the report's own offset, although ChronoUnit.MINUTES.between compares
        // instants, so the offset does not change the result.
        val now = java.time.OffsetDateTime.now(dt.offset)
        // The count is in whole minutes, truncated. A timestamp in the future gives a negative
        // value and therefore shows "upravo".
        val mins = java.time.temporal.ChronoUnit.MINUTES.between(dt, now)
        when {
            mins < 1 -> "upravo"
            // Integer division truncates, so 95 minutes shows as "pre 1h" and 1439 minutes as "pre
            // 23h". From 1440 minutes on, the absolute day, month and time are shown without a
            // year.
            mins < 60 -> "pre ${mins}min"
            mins < 1440 -> "pre ${mins / 60}h"
            else -> dt.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm"))
        }
    } catch (e: Exception) { "" }
}
