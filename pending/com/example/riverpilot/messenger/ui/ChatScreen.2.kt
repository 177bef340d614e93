package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

// Header row of the chat screen: the back chevron, the round initial avatar,
// and the name and subtitle of the chat.
@Composable
private fun ChatHeader(statusBarTop: Dp, onNavigateBack: () -> Unit, headerName: String, headerSub: String?) {
    // Two padding calls stack: the first clears the status bar inset, the second adds the row's
    // own spacing, so the total top inset is statusBarTop plus spacing.xs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = statusBarTop)
            .padding(start = 0.dp, top = RpTheme.spacing.xs, end = RpTheme.spacing.md, bottom = RpTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackChevron(onNavigateBack)
        Spacer(Modifier.width(RpTheme.spacing.sm))
        // Mock avatar — initial on a surface bubble.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(RpTheme.colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // With an empty name there is no first character, so the bubble falls back to a fixed
            // letter rather than rendering blank; only the first character is used and it is
            // uppercased.
            Text(
                text = headerName.firstOrNull()?.uppercaseChar()?.toString() ?: "K",
                style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold),
                color = MessengerColors.seaCyan,
            )
        }
        Spacer(Modifier.width(RpTheme.spacing.md))
        // Weight 1f gives the name column the leftover width after chevron, spacers and the 36dp
        // avatar, which lets a long name ellipsize instead of pushing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = headerName,
                style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold),
                color = MessengerColors.seaCyan,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle drops the line entirely, so the name sits alone in the column.
            if (headerSub != null) {
                Text(
                    text = headerSub,
                    style = RpTheme.type.caption,
                    color = MessengerColors.mutedText,
                    maxLines = 1,
                )
            }
        }
    }
}
