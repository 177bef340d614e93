/*
 * Maps the messenger's named colours onto the current theme palette, and builds the shared
 * text-field colours and back button from them. Each colour is a composable getter, so it is read
 * from RpTheme at every use and follows the active palette rather than being fixed once.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme

/** The messenger screens' colours, taken from the theme's palette. */
object MessengerColors {
    val marineBlue: Color @Composable get() = RpTheme.colors.background
    val seaCyan: Color @Composable get() = RpTheme.colors.accent
    val mutedText: Color @Composable get() = RpTheme.colors.textMuted
    val cardBg: Color @Composable get() = RpTheme.colors.surface
    val errorRed: Color @Composable get() = RpTheme.colors.critical
    val successGreen: Color @Composable get() = RpTheme.colors.success
    val warningAmber: Color @Composable get() = RpTheme.colors.warning
    /**
     * Own bubbles use the accent at 22% alpha, a tint over whatever lies behind them, while other
     * people's bubbles use the solid surface colour.
     */
    val bubbleMeColor: Color @Composable get() = RpTheme.colors.accent.copy(alpha = 0.22f)
    val bubbleOtherColor: Color @Composable get() = RpTheme.colors.surface
}

/** The messenger's text fields: sea-cyan when focused, the theme's text and outline otherwise. */
@Composable
fun messengerFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = RpTheme.colors.textPrimary,
    unfocusedTextColor = RpTheme.colors.textPrimary,
    cursorColor = MessengerColors.seaCyan,
    focusedBorderColor = MessengerColors.seaCyan,
    unfocusedBorderColor = RpTheme.colors.outline,
    focusedLabelColor = MessengerColors.seaCyan,
    unfocusedLabelColor = MessengerColors.mutedText,
    focusedContainerColor = RpTheme.colors.surfaceVariant,
    unfocusedContainerColor = RpTheme.colors.surfaceVariant,
)

/** The back arrow of the messenger screens' headers. */
@Composable
fun BackChevron(onClick: () -> Unit) {
    // The arrow is a plain text character at 22 sp in the accent colour, not an icon.
    TextButton(onClick = onClick) { Text(text = "←", color = MessengerColors.seaCyan, fontSize = 22.sp) }
}
