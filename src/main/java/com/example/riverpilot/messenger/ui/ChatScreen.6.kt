package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme

/**
 * Buttons appear in list order, and each string is passed to onEmojiSelected exactly as written.
 * The heart includes a variation selector, so it is two code points.
 */
private val EMOJI_LIST = listOf("👍", "❤️", "😂", "😮", "😢", "👎")

// Bordered strip of emoji buttons; reports the tapped emoji.
@Composable
private fun EmojiPickerRow(
    onEmojiSelected: (String) -> Unit,
) {
    // Clip comes before background so the fill follows the rounded shape. The border repeats the
    // same 32.dp radius so its outline lines up with the clip.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(32.dp))
            .background(RpTheme.colors.surfaceVariant)
            .border(1.dp, RpTheme.colors.accent.copy(alpha = 0.27f), RoundedCornerShape(32.dp))
            // Empty click handler keeps taps on the strip from reaching the content underneath.
            .clickable(onClick = {})
            .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            // Each button is touchMin square. It is clipped to a circle before clickable, so the
            // press ripple stays inside the circle.
            EMOJI_LIST.forEach { emoji ->
                Box(
                    modifier = Modifier
                        .size(RpTheme.dimens.touchMin)
                        .clip(CircleShape)
                        .background(RpTheme.colors.surface)
                        .clickable { onEmojiSelected(emoji) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = emoji, fontSize = 24.sp)
                }
            }
        }
    }
}
