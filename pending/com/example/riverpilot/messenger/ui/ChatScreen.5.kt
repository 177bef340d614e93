package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

@Composable
private fun ReactionPill(emoji: String, count: Int, isMine: Boolean) {
    val bg = RpTheme.colors.surfaceVariant
    // Only the outline marks the viewer's own reaction; the fill stays the same surface colour for
    // every pill.
    val border = if (isMine) MessengerColors.seaCyan.copy(alpha = 0.7f) else RpTheme.colors.outline
    // The same 12.dp shape is used for the clip and the border so the outline follows the clipped
    // corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .padding(horizontal = RpTheme.spacing.sm, vertical = RpTheme.spacing.xs),
        contentAlignment = Alignment.TopStart,
    ) {
        // The count is shown only above one, so a single reaction renders as the bare emoji; zero
        // or negative counts also fall back to the emoji alone.
        Text(
            text = if (count > 1) "$emoji $count" else emoji,
            color = RpTheme.colors.textPrimary,
            style = RpTheme.type.label,
        )
    }
}
