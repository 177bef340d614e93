/*
 * Renders three centered placeholder states that stand in for a screen's content: empty, loading
 * and error. Each function wraps a Column in a full-size, padded Box, and optional pieces are
 * emitted only when their arguments are non-null. The functions hold no state and share nothing
 * beyond theme lookups through RpTheme, so they can be called in any order or nested in any
 * container.
 */
package com.example.riverpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.riverpilot.designsystem.RpTheme

/**
 * The three full-screen content states a screen can be in besides showing its content: empty (no data),
 * loading (fetching), and error (fetch failed). Each is a single composable so a screen does not hand-roll its own
 * centered text.
 *
 *  - empty + loading: `Box(fillMaxSize, padding xxl, center)` + centered body text (the empty title uses
 *    `textSecondary`, the loading message uses `textMuted`);
 *  - error: same Box, an optional emoji line (36.sp) above the message, with an optional retry
 *    `Button` (surface/accent) when a label + handler are both supplied.
 */
@Composable
fun RpEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
    subtitle: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    // The caller's modifier comes first in the chain, so any size or padding it carries is
    // combined with, not replaced by, the fillMaxSize and xxl padding added after it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(RpTheme.spacing.xxl),
        contentAlignment = Alignment.Center
    ) {
        // spacedBy(md) puts the gap only between children that are actually emitted, so a null
        // icon or subtitle leaves no empty slot or extra spacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (icon != null) {
                // The icon is plain text drawn at 48.sp, larger than the 36.sp icon in
                // RpErrorState.
                Text(text = icon, fontSize = 48.sp)
            }
            Text(
                text = title,
                color = RpTheme.colors.textSecondary,
                style = RpTheme.type.body,
                textAlign = TextAlign.Center
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = RpTheme.colors.textMuted,
                    style = RpTheme.type.body,
                    textAlign = TextAlign.Center
                )
            }
            // The button appears only when both label and handler are non-null; a label with a
            // null handler, or a handler with no label, shows nothing. It uses filled accent
            // colors and a bold label, a stronger look than the error retry button.
            if (actionLabel != null && onAction != null) {
                Button(
                    onClick = onAction,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RpTheme.colors.accent,
                        contentColor = RpTheme.colors.onAccent
                    )
                ) { Text(actionLabel, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
fun RpLoadingState(message: String? = null, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(RpTheme.spacing.xxl),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the indicator is indeterminate. It is always shown,
            // while the message is optional, so with a null message only the spinner is centered.
            CircularProgressIndicator(color = RpTheme.colors.accent, strokeWidth = 2.dp)
            if (message != null) {
                Text(
                    text = message,
                    color = RpTheme.colors.textMuted,
                    style = RpTheme.type.body,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
fun RpErrorState(
    message: String,
    modifier: Modifier = Modifier,
    icon: String? = "⚠️",
    retryLabel: String? = null,
    onRetry: (() -> Unit)? = null
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(RpTheme.spacing.xxl),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // icon defaults to an emoji rather than null, so callers must pass null explicitly to
            // drop this line.
            if (icon != null) {
                Text(text = icon, fontSize = 36.sp)
            }
            Text(
                text = message,
                color = RpTheme.colors.textMuted,
                style = RpTheme.type.body,
                textAlign = TextAlign.Center
            )
            // Same rule as the empty-state action: both retryLabel and onRetry must be non-null.
            // Surface container with accent content and a non-bold label gives a quieter button
            // than the empty-state action.
            if (retryLabel != null && onRetry != null) {
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RpTheme.colors.surface,
                        contentColor = RpTheme.colors.accent
                    )
                ) { Text(retryLabel) }
            }
        }
    }
}
