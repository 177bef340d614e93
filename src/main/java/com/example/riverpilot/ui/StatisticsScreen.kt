/*
 * Shows the voyage-log history screen. StatisticsScreen collects the view model's logs, UI state,
 * licence and landing URL, narrows the logs with a TimeFilter tab kept in local state, and feeds
 * the result to a summary card and a lazy list of log cards. A card's export writes a file through
 * ExportService, and its share renders a brag-card bitmap into a cached PNG. Both paths end in
 * shareFile, which wraps the file in a FileProvider content URI and opens a send chooser.
 * BackScaffold supplies the top bar with its back button and the padded column the content sits
 * in; the small composables above it supply the title, the icon and the empty-list card.
 */
package com.example.riverpilot.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.example.riverpilot.data.ExportService
import com.example.riverpilot.navigation.data.VoyageLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.example.riverpilot.R
import com.example.riverpilot.designsystem.RpTheme

/**
 * The title slot StatisticsScreen hands to BackScaffold.
 */
@Composable
fun dnevniciTitle() {
    Text("Dnevnici plovidbe", color = RpTheme.colors.textPrimary)
}

/**
 * The navigation icon of BackScaffold's back button, with its content description taken from the
 * string resources so it follows the app's language.
 */
@Composable
fun backIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = RpTheme.colors.textPrimary
    )
}

@Composable
fun RowScope.backTextButton1() {
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

@Composable
fun RowScope.backTextButton2() {
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

@Composable
fun RowScope.backTextButton3() {
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

/**
 * The muted body text inside the empty-list card.
 */
@Composable
fun ColumnScope.noVoyagesCardContent() {
    Text(
        stringResource(R.string.no_voyages_recorded),
        modifier = Modifier.padding(RpTheme.spacing.lg),
        color = RpTheme.colors.textMuted,
        style = RpTheme.type.body
    )
}

// Placeholder card shown in the list when there are no voyages yet.
@Composable
fun LazyItemScope.noVoyagesCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface)
    ) {
        noVoyagesCardContent()
    }
}

/** The voyage logs of the day, the month or all time, each to export, share, open in maps or delete. */
@Composable
fun StatisticsScreen(viewModel: AppViewModel, onBackClick: () -> Unit) {
    // Each collectAsState recomposes the screen when its flow emits, so the list, the units and
    // the licence-gated card features follow the view model live.
    val logs by viewModel.voyageLogs.collectAsState()
    val state by viewModel.uiState.collectAsState()
    val license by viewModel.licenseInfo.collectAsState()
    val landingUrl by viewModel.landingUrl.collectAsState()
    val context = LocalContext.current
    // The list starts unfiltered. remember keeps the tab across recompositions but not across a
    // recreated activity.
    var filter by remember { mutableStateOf(TimeFilter.TOTAL) }
    // The logs whose start falls in the same day or month as now, newest first.
    val shown = remember(logs, filter) {
        // TOTAL yields no formatter, and the null check below then lets every log through.
        val period = when (filter) {
            // Both sides of the comparison are formatted with the same pattern in the default time
            // zone. Under DAILY, a log started on an earlier day gives a different string and is
            // dropped; under MONTHLY, the same log stays if it started in the current month.
            TimeFilter.DAILY -> SimpleDateFormat("yyyy-MM-dd", Locale.US)
            TimeFilter.MONTHLY -> SimpleDateFormat("yyyy-MM", Locale.US)
            TimeFilter.TOTAL -> null
        }
        logs.filter { period == null || period.format(Date(it.startTimestamp)) == period.format(Date()) }
            .sortedByDescending { it.startTimestamp }
    }

    // A local function, so it reads the logs, licence and landing URL of the current composition.
    fun shareBragCard(log: VoyageLog) {
        // voyageNumber is the log's 1-based position in start order. With three logs, the earliest
        // is 1 and the latest is 3, whatever filter is shown. routeLabel drops blank ends, so a
        // log with only a departure shows just that name without an arrow. founderSeq is passed
        // only for a founder licence and is null otherwise.
        val card = BragCardRenderer.render(BragCardRenderer.Data(
            vesselName = viewModel.voiceAssistant.vesselName,
            captainName = viewModel.voiceAssistant.captainName,
            distanceKm = log.distanceKm,
            durationSeconds = log.durationSeconds,
            voyageNumber = logs.sortedBy { it.startTimestamp }.indexOf(log) + 1,
            founderSeq = license?.takeIf { it.isFounder() }?.founderSeq,
            routeLabel = listOf(log.departure, log.arrival).filter { it.isNotBlank() }.joinToString(" → "),
            track = log.gpsTrack,
            landingUrl = landingUrl,
        ))
        // mkdirs makes sure the exports directory exists before writing. A log shared twice
        // overwrites its own voyage_<id>.png.
        val file = File(File(context.cacheDir, "exports").apply { mkdirs() }, "voyage_${log.id}.png")
        // use closes the stream before the file is shared, so the receiving app reads a complete
        // PNG.
        file.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shareFile(context, file, "image/png")
    }

    BackScaffold(title = { dnevniciTitle() }, onBackClick = onBackClick) {
        // Picking a tab changes filter, which is a key of the remember above, so shown is
        // recomputed.
        VhFilterTabs(selected = filter, onSelect = { filter = it })
        // The summary is built from the filtered list, so its totals follow the selected tab.
        VhSummaryCard(shown, state.speedUnit)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            // The placeholder is the list's only item when the filter leaves nothing. items below
            // then adds no rows.
            if (shown.isEmpty()) item { noVoyagesCard() }
            // getValue throws for a format not in EXPORT_TYPES, so every format a card offers
            // needs an entry there. Battery and sonar data are shown only when a licence exists
            // and grants them; with no licence both flags are false.
            items(shown) { log ->
                VhLogCard(
                    log = log,
                    speedUnit = state.speedUnit,
                    onExport = { format -> shareFile(context, ExportService.exportVoyage(context, log, format), EXPORT_TYPES.getValue(format)) },
                    onDelete = { viewModel.deleteVoyage(log) },
                    onShare = { shareBragCard(log) },
                    hasBattery = license?.hasBattery() == true,
                    hasSonar = license?.hasSonar() == true
                )
            }
        }
    }
}

/** A screen under a top bar with [title] and a back button, its content in a padded column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackScaffold(title: @Composable () -> Unit, onBackClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Scaffold's padding is applied first so content clears the top bar, and the theme spacing
    // is then added inside it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = { IconButton(onClick = onBackClick) { backIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RpTheme.colors.surfaceVariant)
            )
        },
        containerColor = RpTheme.colors.background
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.sm),
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
            content = content
        )
    }
}

/** The MIME type of each export format VhLogCard offers. */
private val EXPORT_TYPES = mapOf("CSV" to "text/csv", "GPX" to "application/gpx+xml", "KML" to "application/vnd.google-earth.kml+xml")

/** Offers [file] to the apps that take [mime], readable through the app's FileProvider. */
private fun shareFile(context: Context, file: File, mime: String) {
    // getUriForFile throws IllegalArgumentException if the file lies outside the paths configured
    // for this authority, so the cache exports directory must be among them.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read-grant flag lets the chosen app open the content URI without any storage permission
    // of its own.
    val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is titled with the file name, such as voyage_<id>.png.
    context.startActivity(Intent.createChooser(send, file.name))
}
