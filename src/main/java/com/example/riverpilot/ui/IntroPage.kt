package com.example.riverpilot.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Data ──────────────────────────────────────────────────────────────────────

data class IntroPage(
    val tag:         String,
    val tagColor:    Color,
    val tagBg:       Color,
    val headline:    String,
    val accentWord:  String,
    val accentColor: Color,
    val subtitle:    String,
    val illustration: @Composable () -> Unit,
)
