package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

private fun isUseCustom(s: MutableState<Boolean>) = s.value
private fun setUseCustom(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Picking a preset also clears the custom flag, so after this a preset is what counts as chosen
 * even if custom text was typed earlier.
 */
private fun presetOptionClicked(name: String, selected: MutableState<String>, useCustom: MutableState<Boolean>) {
    selected.value = name
    useCustom.value = false
}

private fun customOptionClicked(useCustom: MutableState<Boolean>) {
    // Only the flag changes; the preset selection stays as it was, so clicking a preset again
    // later restores it.
    useCustom.value = true
}

/**
 * The text is kept even while a preset is active, so switching back to custom shows what was typed
 * before.
 */
private fun customNameChanged(custom: MutableState<String>, newText: String) {
    custom.value = newText
}

private fun backClicked(onBack: () -> Unit) = onBack()

private fun nextClicked(onNext: (String) -> Unit, finalName: String) = onNext(finalName)

@Composable
private fun NameOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    muted: Boolean = false,
) {
    // The border and background take the same 10.dp shape so the fill lines up with the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) getAccentCyan() else getCardBorder(), RoundedCornerShape(10.dp))
            .background(if (selected) RpTheme.colors.surface else getCardBg(), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(RpTheme.spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
    ) {
        // The radio uses the same handler as the row, so clicking the button or anywhere on the
        // row has one effect.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = getAccentCyan(),
                unselectedColor = getMutedText(),
            ),
        )
        Text(
            text = label,
            color = when {
                // Selection wins over muted, so a muted option that is selected still shows the
                // accent colour.
                selected -> getAccentCyan()
                muted -> getMutedText()
                else -> getWhiteText()
            },
            style = RpTheme.type.body.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}
