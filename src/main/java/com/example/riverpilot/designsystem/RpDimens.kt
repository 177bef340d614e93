package com.example.riverpilot.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed sizes: touch targets (gloved hands on a moving boat) and icons. */
data class RpDimens(
    val touchMin: Dp = 48.dp,
    val touchComfort: Dp = 56.dp,
    val iconSm: Dp = 18.dp,
    val iconLg: Dp = 32.dp
)
