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

private fun readEnabled(enabled: MutableState<Boolean>): Boolean {
    return enabled.value
}

private fun writeEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

private fun readSelectedWake(selectedWake: MutableState<String>): String {
    return selectedWake.value
}

private fun writeSelectedWake(selectedWake: MutableState<String>, value: String) {
    selectedWake.value = value
}

fun micToggled(
    micGranted: Boolean,
    onRequestMic: () -> Unit,
    enabled: MutableState<Boolean>,
    v: Boolean
) {
    // The toggle is stored before asking for permission, so turning it on keeps it on even if the
    // request is pending or refused; turning it off never triggers a request.
    writeEnabled(enabled, v)
    if (v && !micGranted) {
        onRequestMic()
    }
}

fun wakeWordChanged(
    value: String,
    selectedWake: MutableState<String>
) {
    writeSelectedWake(selectedWake, value)
}

fun backPressed(onBack: () -> Unit) {
    onBack()
}

// The wake word is only passed on when listening is enabled and the mic is granted.
fun nextPressed(
    onNext: (Boolean, String) -> Unit,
    micGranted: Boolean,
    enabled: MutableState<Boolean>,
    selectedWake: MutableState<String>
) {
    // The first argument still reports the toggle even without mic permission, while the wake word
    // collapses to an empty string unless both the toggle is on and the mic is granted; the toggle
    // state is read once per argument, so both reflect the same value only because nothing writes
    // between them.
    onNext(
        readEnabled(enabled),
        if (readEnabled(enabled) && micGranted) readSelectedWake(selectedWake) else ""
    )
}

@Composable
private fun WakeWordOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected options take the accent border and the surface background; unselected ones use the
    // card colours.
    val borderColor = if (selected) getAccentCyan() else getCardBorder()
    val bgColor = if (selected) RpTheme.colors.surface else getCardBg()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .background(bgColor, RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(RpTheme.spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)
    ) {
        // Clicking the radio button and clicking anywhere on the row both call the same onClick,
        // so either selects the option.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = getAccentCyan(),
                unselectedColor = getMutedText()
            )
        )
        Text(
            text = "\"$label\"",
            color = if (selected) getAccentCyan() else getWhiteText(),
            style = RpTheme.type.body.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        )
    }
}
