/*
 * Shows a history of motor sessions from the view model, filtered to all sessions, the current
 * month or today, with a summary card above a newest-first list of per-session cards.
 * BatteryHistoryScreen collects allSessions, keeps the selected filter in remembered state and
 * filters by comparing formatted dates; tapping a tab writes that state, which recomputes the
 * list. Both cards build six second counts in the order Idle, S1 to S5, which line up by index
 * with SpeedColors and with their labels, and pass them to BhSpeedBar to draw a stacked bar.
 * bhFmtTime turns second counts into hour and minute text.
 */
package com.example.riverpilot.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.data.WaterSession
import com.example.riverpilot.designsystem.RpTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* ── Colour helpers ──────────────────────────────────────────────────────────── */
private val bhMarineBlue    @Composable get() = RpTheme.colors.background
private val bhDarkNavy      @Composable get() = RpTheme.colors.surfaceVariant
private val bhSeaCyan       @Composable get() = RpTheme.colors.accent
private val bhAmber         @Composable get() = RpTheme.colors.warning
private val bhPanelLabel    @Composable get() = RpTheme.colors.textSecondary

// Mapping from 6 Speeds to Graph Colors
private val SpeedColors = listOf(
    Color(0xFF334455), // Idle
    Color(0xFF006633), // S1
    Color(0xFF009933), // S2
    Color(0xFFFFBF00), // S3
    Color(0xFFFF6600), // S4
    Color(0xFFFF2200)  // S5
)

/* ── Screen ─────────────────────────────────────────────────────────────────── */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatteryHistoryScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit
) {
    // Every new list emitted by allSessions recomposes the screen and invalidates the remembered
    // filtered list below.
    val allSessions by viewModel.allSessions.collectAsState()
    // The chosen tab survives recomposition but starts at TOTAL each time the screen enters
    // composition.
    var filter by remember { mutableStateOf(TimeFilter.TOTAL) }
    
    // Both formatters use the default time zone, so day and month boundaries follow the device
    // clock setting.
    val sdfDate = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val sdfMonth = remember { SimpleDateFormat("yyyy-MM", Locale.US) }
    // today and month are captured once, when the screen first composes, and reused for every
    // later filter change.
    val today = remember { sdfDate.format(Date()) }
    val month = remember { sdfMonth.format(Date()) }

    // Recomputed only when allSessions or filter changes; a session matches DAILY when its
    // timestamp formats to the same yyyy-MM-dd string as today.
    val filteredSessions = remember(allSessions, filter) {
        when (filter) {
            TimeFilter.TOTAL   -> allSessions
            TimeFilter.MONTHLY -> allSessions.filter { sdfMonth.format(Date(it.dateTimestamp)) == month }
            TimeFilter.DAILY   -> allSessions.filter { sdfDate.format(Date(it.dateTimestamp)) == today }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { batteryHistoryTitle() },
                navigationIcon = { IconButton(onClick = onNavigateBack) { backIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bhDarkNavy)
            )
        },
        containerColor = bhMarineBlue
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.sm),
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)
        ) {
            BhFilterTabs(selected = filter, onSelect = { filter = it })

            // The summary and list are shown only for a non-empty selection, so the empty state
            // replaces both.
            if (filteredSessions.isEmpty()) {
                RpEmptyState("No motor sessions recorded")
            } else {
                BhSummaryCard(filteredSessions)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
                    // Sorting runs inside the lazy content, so the newest session comes first
                    // regardless of the order the view model supplies.
                    val sorted = filteredSessions.sortedByDescending { it.dateTimestamp }
                    items(sorted) { session -> 
                        BhSessionCard(session) 
                    }
                }
            }
        }
    }
}

/* ── Components ─────────────────────────────────────────────────────────────── */

@Composable
private fun BhFilterTabs(selected: TimeFilter, onSelect: (TimeFilter) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bhDarkNavy, RoundedCornerShape(10.dp))
            .padding(RpTheme.spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.xs)
    ) {
        // Tabs appear in the declaration order of TimeFilter; the weight of 1f on each Box splits
        // the row evenly.
        TimeFilter.entries.forEach { f ->
            val active = selected == f
            // Only the active tab gets the surface background, which marks the selection.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (active) RpTheme.colors.surface else Color.Transparent, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                TextButton(onClick = { onSelect(f) }, modifier = Modifier.fillMaxWidth()) {
                    val label = when (f) {
                        TimeFilter.TOTAL   -> "Total"
                        TimeFilter.MONTHLY -> "Month"
                        TimeFilter.DAILY   -> "Today"
                    }
                    Text(label, color = if (active) bhSeaCyan else bhPanelLabel, 
                         style = RpTheme.type.label.copy(fontWeight = if(active) FontWeight.ExtraBold else FontWeight.Normal))
                }
            }
        }
    }
}

@Composable
private fun BhSummaryCard(sessions: List<WaterSession>) {
    val totalSec = sessions.sumOf { it.totalDurationSeconds }
    // Integer division drops remainders: 1000 seconds over 3 sessions gives 333, then 5, shown as
    // "5m". The empty check keeps the divisor above zero even though the screen only calls this
    // with a non-empty list.
    val avgMinPerSes = if (sessions.isNotEmpty()) (totalSec / sessions.size) / 60 else 0L
    
    val totIdle = sessions.sumOf { it.idleSeconds }
    val totS1 = sessions.sumOf { it.speed1Seconds }
    val totS2 = sessions.sumOf { it.speed2Seconds }
    val totS3 = sessions.sumOf { it.speed3Seconds }
    val totS4 = sessions.sumOf { it.speed4Seconds }
    val totS5 = sessions.sumOf { it.speed5Seconds }
    
    // Coercing to at least 1 keeps the percentage and bar-weight divisions finite when every band
    // is zero; all legends then read 0%.
    val totAll = (totIdle + totS1 + totS2 + totS3 + totS4 + totS5).coerceAtLeast(1L)
    // This order must match labels and SpeedColors, because all three are read with the same
    // index.
    val bands = listOf(totIdle, totS1, totS2, totS3, totS4, totS5)
    val labels = listOf("Idle", "S1", "S2", "S3", "S4", "S5")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = RpTheme.colors.surfaceVariant
    ) {
        Column(modifier = Modifier.padding(RpTheme.spacing.md), verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            Text("SUMMARY", style = RpTheme.type.overline, color = RpTheme.colors.textPrimary)
            
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                BhStatItem("Sessions", "${sessions.size}", bhSeaCyan)
                BhStatItem("Total Time", bhFmtTime(totalSec), bhAmber)
                BhStatItem("Avg/Ses", "${avgMinPerSes}m", RpTheme.colors.textPrimary)
            }

            Text("SPEED DISTRIBUTION", style = RpTheme.type.overline, color = bhPanelLabel)
            BhSpeedBar(bands, totAll)
            
            // Legend
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                labels.forEachIndexed { i, s ->
                    val pct = "%.0f".format(bands[i].toFloat() / totAll * 100)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(8.dp).background(SpeedColors[i], RoundedCornerShape(2.dp)))
                        Spacer(Modifier.height(2.dp))
                        Text(s, style = RpTheme.type.caption, color = bhPanelLabel)
                        Text("$pct%", style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold), color = RpTheme.colors.textPrimary)
                    }
                }
            }
        }
    }
}

@Composable
private fun BhSessionCard(session: WaterSession) {
    val sdf = remember { SimpleDateFormat("MMM dd  HH:mm", Locale.US) }
    // Here the bar divisor is the session's own total duration, floored at 1 so a zero-length
    // session cannot divide by zero.
    val total = session.totalDurationSeconds.coerceAtLeast(1L)
    val bands = listOf(
        session.idleSeconds, session.speed1Seconds, session.speed2Seconds, 
        session.speed3Seconds, session.speed4Seconds, session.speed5Seconds
    )
    val labels = listOf("Idle", "S1", "S2", "S3", "S4", "S5")
    
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = RpTheme.colors.surfaceVariant
    ) {
        Column(modifier = Modifier.padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm), verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The date pattern leaves two spaces between day and time.
                Text(sdf.format(Date(session.dateTimestamp)), style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold), color = bhSeaCyan)
                Text(bhFmtTime(session.totalDurationSeconds), style = RpTheme.type.caption, color = bhAmber)
            }
            
            BhSpeedBar(bands, total)
            
            // Compact Speed Labels
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                labels.forEachIndexed { i, s ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s, style = RpTheme.type.caption, color = bhPanelLabel)
                        // Each band is formatted in whole minutes, so a band under 60 seconds
                        // shows as "0m".
                        Text(bhFmtTime(bands[i]), style = RpTheme.type.caption, color = RpTheme.colors.textPrimary)
                    }
                }
            }
        }
    }
}

@Composable
private fun BhSpeedBar(bands: List<Long>, total: Long) {
    // The grey background shows through only where no segment is drawn, such as when every band is
    // zero.
    Row(
        modifier = Modifier.fillMaxWidth().height(12.dp).background(RpTheme.colors.surface, RoundedCornerShape(4.dp))
    ) {
        // Compose requires a positive weight, so zero bands are skipped rather than drawn. Weights
        // are shared out relative to one another, so any bands present fill the full width and the
        // divisor only scales them: 20 and 60 over 100 split the bar 1 to 3.
        bands.forEachIndexed { i, v ->
            if (v > 0) {
                // SpeedColors has six entries, so bands longer than six would go past its end.
                Box(modifier = Modifier.weight(v.toFloat() / total).fillMaxHeight().background(SpeedColors[i]))
            }
        }
    }
}

@Composable
private fun BhStatItem(label: String, value: String, color: Color) {
    // Small caption above a bold value, used three times in the summary row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = RpTheme.type.caption, color = bhPanelLabel)
        Text(value, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold), color = color)
    }
}

/**
 * Seconds under a minute are dropped and hours are shown only when at least one is reached: 3725
 * gives h 1 and m 2, so "1h 2m", while 59 gives "0m".
 */
private fun bhFmtTime(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

@Composable
private fun batteryHistoryTitle() {
    // The title is a fixed literal in the accent colour and does not change with the selected
    // filter.
    Text("Istorija baterije", color = bhSeaCyan, fontWeight = FontWeight.Bold)
}
