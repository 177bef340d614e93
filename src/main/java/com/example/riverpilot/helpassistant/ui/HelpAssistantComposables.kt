/*
 * Provides two reusable composable lambdas for the help assistant chat: a muted hint text for the
 * input field, and a padded row with a small spinner beside a typing label. Both take their
 * colors, spacing and text styles from RpTheme.
 */
package com.example.riverpilot.helpassistant.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.example.riverpilot.designsystem.RpTheme

/**
 * Zajednički composable lambda-i za help assistant ekran: hint u polju za unos ("Pitaj pomo\u0107nika...") i
 * indikator dok asistent priprema odgovor ("RiverPilot kuca\u2026").
 */
internal object HelpAssistantComposables {
    /**
     * This is kept as a lambda value so it can be handed straight to a composable slot parameter
     * without wrapping.
     */
    val inputPlaceholder: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Pitaj pomo\u0107nika...",
            color = RpTheme.colors.textMuted,
            style = RpTheme.type.body,
        )
    }

    val typingIndicator: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the spinner is indeterminate; it is drawn at a fixed
            // 14 dp with a 2 dp stroke.
            androidx.compose.material3.CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = RpTheme.colors.success,
            )
            // The small spacing token separates the spinner from the label.
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(RpTheme.spacing.sm))
            androidx.compose.material3.Text(
                text = "RiverPilot kuca\u2026",
                color = RpTheme.colors.textMuted,
                style = RpTheme.type.label,
            )
        }
    }
}
