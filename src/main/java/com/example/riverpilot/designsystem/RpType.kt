package com.example.riverpilot.designsystem

import androidx.compose.ui.text.TextStyle

/**
 * Named type ramp for the River Pilot design system.
 */
data class RpType(
    val glanceHero: TextStyle,
    val glanceNumber: TextStyle,
    val titleLarge: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
    val overline: TextStyle,
    val micro: TextStyle,
    val bodySmall: TextStyle,
    val bodyMedium: TextStyle
)
