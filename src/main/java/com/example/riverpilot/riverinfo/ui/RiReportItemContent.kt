/*
 * Draws one report-type row as composable content: the type's icon text, its label (bold when
 * selected), how long a report stays valid, and a check mark when selected. Every value is
 * captured at construction, so a new instance is needed to show a changed selection or new colors,
 * since invoke only reads those fields.
 */
package com.example.riverpilot.riverinfo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpColors
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.riverinfo.data.RiReportType

private class RiReportItemContent(
    private val type: RiReportType,
    private val isSelected: Boolean,
    private val accentColor: Color,
    private val colors: RpColors,
    private val panelLabel: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Row(
        modifier = Modifier.padding(RpTheme.spacing.md),
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = type.icon, fontSize = 22.sp)
        // weight(1f) gives the text column the width left after the icon and check mark, which
        // pushes the check mark to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = type.labelSr.ifBlank { type.labelEn },
                style = RpTheme.type.label.copy(
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                ),
                color = colors.textPrimary,
            )
            Text(
                text = "važenje: " + "${type.defaultTtlMinutes / 60}h",
                style = RpTheme.type.caption,
                color = panelLabel,
            )
        }
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Izabrano",
                modifier = Modifier.size(16.dp),
                tint = accentColor,
            )
        }
    }
}
