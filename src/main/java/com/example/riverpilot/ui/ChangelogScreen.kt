/*
 * Shows the app's changelog as a scrollable list of cards, fed by the view model's entry list and
 * loading flag, which are collected as Compose state. On first composition it asks the view model
 * to load only if the list is still empty. It then shows a spinner, an error panel with a retry
 * button, or one card per entry. Each card keeps its own expanded flag, which starts open only for
 * the entry at index 0. Cards are marked as current when their build equals
 * BuildConfig.BUILD_NUMBER and as latest when they are first in the list. Colours come from
 * RpTheme through composable getters, so they follow whatever theme is active where they are read.
 */
package com.example.riverpilot.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.riverpilot.BuildConfig
import com.example.riverpilot.R
import com.example.riverpilot.data.ChangelogEntry
import com.example.riverpilot.designsystem.RpTheme

// ─── Palette ─────────────────────────────────────────────────────────────────
private val CL_BG          @Composable get() = RpTheme.colors.background
private val CL_CARD     @Composable get() = RpTheme.colors.surface
private val CL_BORDER   @Composable get() = RpTheme.colors.outline
private val CL_CYAN      @Composable get() = RpTheme.colors.accent
private val CL_MUTED    @Composable get() = RpTheme.colors.textMuted
private val CL_TEXT     @Composable get() = RpTheme.colors.textSecondary
private val CL_GREEN    @Composable get() = RpTheme.colors.success
private val CL_HEADER_ROW @Composable get() = RpTheme.colors.surface
private val CL_EXPAND_ROW @Composable get() = RpTheme.colors.surfaceVariant

// ─── Screen ──────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangelogScreen(viewModel: AppViewModel, onNavigateBack: () -> Unit) {
    // Both flows are collected here, so any emission from the view model recomposes the whole
    // screen, including the branch choice below.
    val entries by viewModel.changelogEntries.collectAsState()
    val loading by viewModel.changelogLoading.collectAsState()

    // Trigger load if not yet fetched.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition and checks the
        // entries value seen at that moment. A list already filled from an earlier visit is reused
        // without a new fetch.
        if (entries.isEmpty()) viewModel.loadChangelog()
    }

    // The Scaffold's inner padding is applied before verticalScroll, so scrolled content starts
    // below the top app bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.changelog_title), color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The back icon takes the accent tint, while the title text is drawn in
                        // fixed white regardless of theme.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back), tint = CL_CYAN)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CL_BG)
            )
        },
        containerColor = CL_BG
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.sm),
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
        ) {
            // ── Installed version banner ───────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(CL_HEADER_ROW)
                    .border(1.dp, CL_CYAN.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                    .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md)
            ) {
                // The installed version and build are fixed literals here, separate from the
                // BuildConfig.BUILD_NUMBER used to pick the current entry below. Both must change
                // together, or the banner and the INSTALIRANO badge will disagree.
                Text(
                    text = "Instalisana verzija:  2.0.0  (build 363)",
                    color = CL_CYAN,
                    style = RpTheme.type.label
                )
            }

            // This 2.dp spacer is added on top of the Column's spacedBy gap, so the banner sits
            // slightly further from the content below than the cards do from each other.
            Spacer(Modifier.height(2.dp))

            // Loading is checked before emptiness, so during a retry the spinner replaces the
            // error panel. Once loading is false, any empty list shows the connection message.
            // Entries are drawn in list order, and index 0 counts as latest. For example, with
            // [2.0.0 build 363, 1.9.0 build 350] and BUILD_NUMBER 350, the first card gets a cyan
            // NAJNOVIJE badge and the second a green INSTALIRANO badge.
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = RpTheme.spacing.xxl),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = CL_CYAN, strokeWidth = 2.dp)
                }
            } else if (entries.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = RpTheme.spacing.xxl),
                    contentAlignment = Alignment.Center
                ) {
                    // The inner Column centres the icon, message and button horizontally, while
                    // the outer Box's top padding keeps the group away from the banner.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text("📡", fontSize = 36.sp)
                        Spacer(Modifier.height(RpTheme.spacing.md))
                        Text(
                            "Nije moguće učitati changelog.\nProverite vezu.",
                            color = CL_MUTED,
                            textAlign = TextAlign.Center,
                            style = RpTheme.type.body
                        )
                        Spacer(Modifier.height(RpTheme.spacing.lg))
                        // Retry calls loadChangelog directly, without the emptiness check that the
                        // launch effect applies.
                        Button(
                            onClick = { viewModel.loadChangelog() },
                            colors = ButtonDefaults.buttonColors(containerColor = CL_CARD, contentColor = CL_CYAN)
                        ) { Text(stringResource(R.string.changelog_retry), color = LocalContentColor.current.copy(alpha = 0.87f)) }
                    }
                }
            } else {
                // Changelog entries
                entries.forEachIndexed { index, entry ->
                    ChangelogEntryRow(
                        entry = entry,
                        isLatest = index == 0,
                        isCurrent = entry.build == BuildConfig.BUILD_NUMBER
                    )
                }

                // Adds extra room after the last card so it does not sit flush with the bottom
                // edge when scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

// ─── Single changelog entry row ──────────────────────────────────────────────
@Composable
private fun ChangelogEntryRow(
    entry: ChangelogEntry,
    isLatest: Boolean,
    isCurrent: Boolean
) {
    // Latest entry starts expanded; older ones start collapsed.
    var expanded by remember { mutableStateOf(isLatest) }

    // Current wins over latest, so a card that is both first and installed gets the green border.
    // The expanded flag above is read from isLatest only on first composition; later changes to
    // isLatest do not reset it. Because the cards are emitted without keys, that remembered flag
    // stays with the list position if the entries are reordered.
    val borderColor = when {
        isCurrent -> CL_GREEN
        isLatest  -> CL_CYAN
        else      -> CL_BORDER
    }

    // Clipping comes before background so the card fill follows the rounded corners, and the
    // border is drawn with the same 10.dp shape so the edges line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CL_CARD)
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
    ) {
        // ── Header (always visible, acts as toggle) ──────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes weight(1f), so it fills the remaining width and pushes the
            // expand arrow to the right edge of the header.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Version + badges row
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The version title turns to the accent colour for both the latest and the
                    // installed entry; every other card uses the secondary text colour.
                    Text(
                        text = "v ${entry.version}",
                        color = if (isLatest || isCurrent) CL_CYAN else CL_TEXT,
                        style = RpTheme.type.title
                    )
                    // At most one badge is shown, and the installed badge takes precedence. A
                    // first entry that is also installed shows only INSTALIRANO.
                    if (isCurrent) {
                        Spacer(Modifier.width(RpTheme.spacing.sm))
                        Badge(containerColor = CL_GREEN, contentColor = RpTheme.colors.background) {
                            Text("INSTALIRANO", style = RpTheme.type.micro)
                        }
                    } else if (isLatest) {
                        Spacer(Modifier.width(RpTheme.spacing.sm))
                        Badge(containerColor = CL_CYAN, contentColor = RpTheme.colors.background) {
                            Text("NAJNOVIJE", style = RpTheme.type.micro)
                        }
                    }
                }
                // Build + date on second line
                Spacer(Modifier.height(2.dp))
                // Build number and date are inserted exactly as they arrive on the entry, with no
                // formatting or null handling here.
                Text(
                    text = "Build ${entry.build}  •  ${entry.date}",
                    color = CL_MUTED,
                    style = RpTheme.type.caption
                )
            }
            // Expand / collapse arrow
            Text(
                text = if (expanded) "▲" else "▼",
                color = CL_MUTED,
                style = RpTheme.type.caption
            )
        }

        // ── Highlights (expandable) ──────────────────────────────────────────
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() +
                    fadeIn(),
            exit  = shrinkVertically() +
                    fadeOut()
        ) {
            // The expanded body uses the surface variant colour so it reads as a separate panel
            // beneath the header row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CL_EXPAND_ROW)
                    .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
                verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
            ) {
                // The divider is the first child of the spacedBy column; its bottom padding adds a
                // little more space before the first highlight.
                HorizontalDivider(
                    modifier = Modifier.padding(bottom = RpTheme.spacing.xs),
                    thickness = 1.dp,
                    color = CL_BORDER
                )
                // An entry with no highlights still expands, but shows a fixed placeholder line
                // instead of an empty panel.
                if (entry.highlights.isEmpty()) {
                    Text("Nema detalja za ovu verziju.", color = CL_MUTED, style = RpTheme.type.body)
                } else {
                    // One row is emitted per highlight string, in the order given, with no keys or
                    // de-duplication.
                    entry.highlights.forEach { highlight ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The Row uses Top alignment and the bullet has 1.dp of top padding,
                            // so the bullet stays beside the first line of a highlight that wraps.
                            Text(
                                text = "•",
                                modifier = Modifier.padding(top = 1.dp, end = RpTheme.spacing.sm),
                                color = CL_CYAN,
                                style = RpTheme.type.body
                            )
                            // weight(1f) gives the highlight text the width left after the bullet,
                            // so long text wraps inside the card instead of overflowing it.
                            Text(
                                text = highlight,
                                color = CL_TEXT,
                                modifier = Modifier.weight(1f),
                                style = RpTheme.type.body
                            )
                        }
                    }
                }
            }
        }
    }
}
