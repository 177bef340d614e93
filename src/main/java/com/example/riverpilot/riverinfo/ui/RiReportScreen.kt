/*
 * Shows a screen for filing a hazard report: the user picks one of the report types streamed from
 * AppViewModel, may add a short text, and submits it with the position taken from the dashboard UI
 * state. Submission is handed to viewModel.submitRiReport, and from then on the screen only reacts
 * to the riSubmitState string. "sending" shows a spinner and blocks the button. "ok" or "offline"
 * shows a result panel, then after 1.5 s clears that state and navigates back. The chosen type and
 * the description live only in this composition, while types, submit state and position come from
 * the view model's flows.
 */
package com.example.riverpilot.riverinfo.ui

import android.app.Activity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.riverinfo.data.RiReportType
import com.example.riverpilot.ui.AppViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RiReportScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit
) {
    // Local aliases for theme colours; seaCyan is the same value as colors.accent, and the grid
    // below uses either name for it.
    val colors        = RpTheme.colors
    val marineBlue  = colors.background
    val darkNavy    = colors.surfaceVariant
    val seaCyan     = colors.accent
    val panelLabel  = colors.textSecondary
    val seaGreen    = colors.success
    val warningRed  = colors.critical

    // Each of these three flows is collected as Compose state, so any new emission recomposes the
    // whole screen.
    val reportTypes by viewModel.riReportTypes.collectAsState()
    val submitState by viewModel.riSubmitState.collectAsState()
    val dashState   by viewModel.uiState.collectAsState()

    // Plain remember does not survive a configuration change, so a rotation resets the chosen type
    // to null and empties the description.
    val selectedType = remember { mutableStateOf<RiReportType?>(null) }
    var description  by remember { mutableStateOf("") }

    val lat = dashState.latitude
    val lng = dashState.longitude
    // Treats a coordinate that is exactly 0.0 as "no fix". If either axis is zero, for example lat
    // 44.8 and lng 0.0, the warning appears, yet the same lat and lng are still sent on submit.
    val hasGps = lat != 0.0 && lng != 0.0

    // The safe cast yields null when the context is not an Activity; the check below then reads
    // null != true as true and always clears the state.
    val activity = LocalContext.current as? Activity
    // Navigate back 1.5s after the report was sent or queued offline
    LaunchedEffect(submitState) {
        // Only the two finished states start the countdown; "sending" or any other value leaves
        // the effect idle until submitState changes again.
        if (submitState == "ok" || submitState == "offline") {
            try {
                delay(1500)
            } finally {
                // The state is cleared before leaving, otherwise a later visit would read the old "ok"
                // or "offline" and close itself after 1.5 s.
                // Leaving earlier (back) cancels the wait and clears it too; a rotation keeps it, so
                // the recreated screen still closes.
                if (activity?.isChangingConfigurations != true) viewModel.clearRiSubmitState()
            }
            // Reached only if the delay finished normally, because a cancellation rethrows after
            // the finally block and skips navigation.
            onNavigateBack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Prijavi informaciju", color = seaCyan, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, "Nazad", tint = seaCyan)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkNavy)
            )
        },
        containerColor = marineBlue
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(RpTheme.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.lg),
            horizontalAlignment = Alignment.Start
        ) {
            // Location warning
            if (!hasGps) {
                // The Surface supplies the tinted background and rounded shape, while NoGpsNotice
                // only draws the padded text inside it.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xCC993300)
                ) {
                    NoGpsNotice()
                }
            }

            // Category grid
            Text("Tip opasnosti", color = panelLabel, style = RpTheme.type.label)

            // An empty list, whether still loading or genuinely empty, shows the loading text
            // instead of the grid.
            if (reportTypes.isEmpty()) {
                // Loading types
                Box(
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Učitavanje kategorija...", color = panelLabel.copy(alpha = 0.6f), style = RpTheme.type.label)
                }
            } else {
                // The max height bound is required because a lazy grid nested inside the
                // verticalScroll column cannot measure with unbounded height; taller content
                // scrolls inside the grid itself.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
                ) {
                    // Each cell reads the shared selection state, so changing the selection
                    // recomposes every visible cell to update its highlight.
                    items(reportTypes) { type ->
                        val selected = selectedType.value
                        // Compares by id rather than by instance, so a re-emitted type list with
                        // new objects keeps the same cell highlighted.
                        val isSelected = selected?.id == type.id
                        val bgColor = if (isSelected) colors.accent.copy(alpha = 0.18f) else colors.surface
                        val borderColor = if (isSelected) colors.accent else colors.outline

                        // The click handler is built by RiReportTypeToggle from the cell's current
                        // selected flag, its type and the shared selection state.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = RiReportTypeToggle(isSelected, type, selectedType)),
                            shape = RoundedCornerShape(10.dp),
                            color = bgColor,
                            border = androidx.compose.foundation.BorderStroke(1.5.dp, borderColor)
                        ) {
                            Row(
                                modifier = Modifier.padding(RpTheme.spacing.md),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
                            ) {
                                // Shows the type's icon, with the warning sign used when the icon
                                // is blank.
                                Text(type.safeEmoji, fontSize = 20.sp)
                                // ifBlank also treats whitespace-only Serbian labels as missing
                                // and shows the English label instead.
                                Text(
                                    text = type.labelSr.ifBlank { type.labelEn },
                                    color = if (isSelected) colors.accent else panelLabel,
                                    style = RpTheme.type.label.copy(
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Description
            Text("Opis (opciono)", color = panelLabel, style = RpTheme.type.label)
            // An edit that would exceed 200 characters is dropped entirely rather than cut short.
            // With 190 characters typed, pasting 20 more gives 210, so the field stays at 190.
            OutlinedTextField(
                value = description,
                onValueChange = { if (it.length <= 200) description = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Kratak opis situacije...", color = panelLabel.copy(alpha = 0.5f)) },
                maxLines = 3,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary,
                    unfocusedTextColor = colors.textPrimary,
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    cursorColor = seaCyan,
                    focusedBorderColor = seaCyan,
                    unfocusedBorderColor = colors.outline
                )
            )
            // Counts the untrimmed text, while submission sends description.trim(). "  Log  "
            // shows 7/200 but sends 3 characters.
            Text(
                "${description.length}/200",
                modifier = Modifier.fillMaxWidth(),
                color = panelLabel.copy(alpha = 0.5f),
                textAlign = androidx.compose.ui.text.style.TextAlign.End,
                style = RpTheme.type.caption
            )

            // Extra gap on top of the column's own spacing, separating the counter from the submit
            // button.
            Spacer(modifier = Modifier.height(RpTheme.spacing.xs))

            // Submit button
            val isSending = submitState == "sending"
            // Blocks a second submit while one is in flight, and also after
            // "ok" or "offline" for the 1.5 s before navigation.
            val canSubmit = selectedType.value != null && !isSending && submitState != "ok" && submitState != "offline"
            // The early return repeats the enabled check, so a click with no type chosen sends
            // nothing even if it arrives before recomposition.
            Button(
                onClick = {
                    val type = selectedType.value ?: return@Button
                    viewModel.submitRiReport(type.id, lat, lng, description.trim())
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(RpTheme.dimens.touchComfort),
                enabled = canSubmit,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = seaCyan,
                    contentColor = colors.onAccent,
                    disabledContainerColor = colors.outline,
                    disabledContentColor = panelLabel.copy(alpha = 0.4f)
                )
            ) {
                // The spinner replaces the label for as long as the state string is exactly
                // "sending".
                if (isSending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(RpTheme.dimens.iconSm),
                        color = colors.onAccent,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Pošalji prijavu", style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold))
                }
            }

            // Result feedback
            AnimatedVisibility(visible = submitState == "ok" || submitState == "offline") {
                // The offline case uses the warning colour and the hourglass; every other visible
                // case is treated as a successful delivery.
                val isOffline = submitState == "offline"
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(if (isOffline) 0xCC334400 else 0xCC003322)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The emoji and the message below both switch on the same isOffline flag,
                        // so they always agree.
                        Text(if (isOffline) "⏳" else "✅", fontSize = 18.sp)
                        Text(
                            text = if (isOffline)
                                "Nema interneta — prijava čeka na slanje"
                            else
                                "Prijava uspešno prosleđena!",
                            color = if (isOffline) RpTheme.colors.warning else seaGreen,
                            style = RpTheme.type.body
                        )
                    }
                }
            }

            // Bottom spacing so the result panel is not flush with the end of the scrolled
            // content.
            Spacer(modifier = Modifier.height(RpTheme.spacing.lg))
        }
    }
}

/** The type's icon, or a warning sign when it has none. */
private val RiReportType.safeEmoji: String get() = icon.ifBlank { "⚠️" }

/** Shown while there is no position: the report goes out with the coordinates 0, 0. */
@Composable
private fun NoGpsNotice() {
    // Uses textPrimary on the tinted Surface supplied by the caller, and adds its own padding,
    // since the Surface has none.
    Text(
        "📡 Nema GPS pozicije — prijava će biti poslata bez tačne lokacije.",
        color = RpTheme.colors.textPrimary,
        style = RpTheme.type.label,
        modifier = Modifier.padding(RpTheme.spacing.md),
    )
}
