package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme

// Label content shown inside the skip button.
@Composable
private fun RowScope.skipButtonLabel(text: String) {
    // Muted colour keeps the skip label less prominent than the primary actions.
    Text(text, color = getMutedText(), style = RpTheme.type.label)
}


// ─────────────────────────────────────────────────────────────────────────────
//  Shared sub-components
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun PrivacyNote(text: String) {
    // Full width with a rounded surfaceVariant background and md padding sets the note apart from
    // the content around it; the sm gap separates icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RpTheme.colors.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(RpTheme.spacing.md),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
    ) {
        // Top alignment keeps the lock icon level with the first line of a note that wraps onto
        // several lines, rather than centred on the whole block.
        Text("🔒", fontSize = 13.sp)
        Text(text, color = getMutedText(), style = RpTheme.type.caption)
    }
}

@Composable
private fun BenefitRow(text: String) {
    Text(text, color = getWhiteText(), style = RpTheme.type.body)
}
