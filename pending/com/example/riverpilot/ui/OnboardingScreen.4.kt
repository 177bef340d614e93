package com.example.riverpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

// ── Welcome: recovered profile card content ────────────────

@Composable
private fun recoveryContent(
    recoveredProfile: AppViewModel.RecoveredProfile,
    onRecoverIdentity: () -> Unit,
    onDismissRecovery: () -> Unit,
    recovering: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Pronašli smo Vaš profil!",
            color = AccentCyan,
            style = RpTheme.type.title
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        // Blank or whitespace-only names are skipped entirely rather than shown as an empty
        // "Kapetan:" line.
        if (recoveredProfile.captainName.isNotBlank()) {
            Text(
                text = "Kapetan: ${recoveredProfile.captainName}",
                color = WhiteText,
                style = RpTheme.type.label
            )
        }
        // The same blank check applies to the vessel name, so a profile with neither name shows
        // only the heading and the buttons.
        if (recoveredProfile.vesselName.isNotBlank()) {
            Text(
                text = "Brod: ${recoveredProfile.vesselName}",
                color = WhiteText,
                style = RpTheme.type.label
            )
        }
        Spacer(Modifier.height(RpTheme.spacing.md))
        // Both buttons take weight 1f, so they split the row width equally after the sm gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
        ) {
            // The flag is set before the callback, so the button disables on the next
            // recomposition and a second tap cannot start another recovery. This composable never
            // sets it back to false; whoever holds the state must clear it.
            Button(
                onClick = { recovering.value = true; onRecoverIdentity() },
                modifier = Modifier.weight(1f),
                enabled = !recovering.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentCyan,
                    contentColor = RpTheme.colors.background
                )
            ) {
                // While recovering, the spinner replaces the label inside the same disabled
                // button, so the button keeps its place in the row.
                if (recovering.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = RpTheme.colors.background,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Učitaj profil", fontWeight = FontWeight.Bold)
                }
            }
            // This button stays enabled during recovery, so dismissing remains possible while
            // loading.
            OutlinedButton(
                onClick = onDismissRecovery,
                modifier = Modifier.weight(1f)
            ) {
                Text("Nastavi ispočetka")
            }
        }
    }
}
