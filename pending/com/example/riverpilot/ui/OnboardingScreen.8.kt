package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme

// This file holds one part of the onboarding screen: the voice navigator setup step,
// with its microphone status, wake-word choice and navigation buttons.
// Used here, declared in other parts:
//   @Composable private fun getAccentGreen(): Color
//   @Composable fun getMutedText(): Color
//   @Composable fun getWhiteText(): Color
//   @Composable fun getCardBg(): Color
//   @Composable private fun InitSetupNote()
//   @Composable fun ActionButton(text: String, primary: Boolean (has a default), onClick: () -> Unit)
//   @Composable fun InfoCard(content: @Composable () -> Unit)
//   @Composable fun SkipButton(text: String, onClick: () -> Unit)
//   @Composable fun WakeWordOption(label: String, selected: Boolean, onClick: () -> Unit)


@Composable
private fun StepVoiceSetup(
    micGranted:    Boolean,
    micDenied:     Boolean,
    onRequestMic:  () -> Unit,
    onNext:        (Boolean, String) -> Unit,
    onBack:        () -> Unit,
) {
    // Defaults to on, so a user who taps Next without touching the switch opts in whenever the mic
    // is granted.
    var voiceEnabled   by remember { mutableStateOf(true) }
    // Starts at the first option's key, so WAKE_WORD_OPTIONS must never be empty or this throws.
    // The stored value is the key, not the display label.
    var selectedWake   by remember { mutableStateOf(WAKE_WORD_OPTIONS[0].first) }

    // Auto-traži mikrofon kada korisnik uđe na ovaj korak
    LaunchedEffect(Unit) { if (!micGranted) onRequestMic() }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "🎙️ Glasovni navigator",
            color     = getWhiteText(),
            textAlign = TextAlign.Center,
            style     = RpTheme.type.titleLarge,
        )

        Spacer(Modifier.height(RpTheme.spacing.sm))

        // 1. Info blok o podešavanju
        InitSetupNote()

        Spacer(Modifier.height(RpTheme.spacing.lg))

        // 2. Opis funkcije
        InfoCard {
            Text(
                """
    Uključuje:
    • Glasovnog ARGO navigatora (push-to-talk)
    • Aktivaciju poziva kapetana
    • Jutarnji i večernji glasovni briefing

    Potreban je mikrofon — dozvola će biti zatražena.
                    """.trimIndent()
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xl))

        // 3. Status dozvole mikrofona
        when {
            micDenied -> {
                Row(
                    modifier          = Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.warning.copy(0.18f), RoundedCornerShape(10.dp))
                        .padding(RpTheme.spacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
                ) {
                    Text("⚠️", fontSize = 18.sp)
                    // Weight lets the text column take the remaining width so long captions wrap
                    // instead of pushing the row past the screen.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text("Mikrofon nije dozvoljen",
                            color = RpTheme.colors.warning, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
                        Text("Glasovni navigator neće raditi. Dozvolu možeš dati u Android Podešavanja → Aplikacije → RiverPilot.",
                            color = getMutedText(),
                            style = RpTheme.type.caption)
                    }
                }
                Spacer(Modifier.height(RpTheme.spacing.md))
                // Retrying calls the same request; whether the system prompt appears again after a
                // denial depends on the platform, which is why the message also points to the
                // settings path.
                TextButton(onClick = onRequestMic) {
                    Text("Pokušaj ponovo →", color = AccentBlue, style = RpTheme.type.body)
                }
            }
            micGranted -> {
                Row(
                    modifier          = Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.success.copy(0.18f), RoundedCornerShape(10.dp))
                        .padding(RpTheme.spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
                ) {
                    Text("✓", color = getAccentGreen(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Mikrofon je dozvoljen", color = getAccentGreen(),
                        style = RpTheme.type.body)
                }
                Spacer(Modifier.height(RpTheme.spacing.md))
            }
        }

        // 4. Toggle glasovnog navigatora
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .background(getCardBg(), RoundedCornerShape(12.dp))
                .padding(RpTheme.spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Omogući glasovnog navigatora", color = getWhiteText(),
                    style = RpTheme.type.body)
                Text("Preporučeno • uvek se može isključiti u Podešavanjima", color = getMutedText(),
                    style = RpTheme.type.caption)
            }
            Switch(
                checked         = voiceEnabled,
                onCheckedChange = { newValue ->
                    voiceEnabled = newValue
                    if (newValue && !micGranted) {
                        // Ako je korisnik upravo uključio a nema dozvole — traži je
                        onRequestMic()
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = getAccentGreen(),
                    checkedTrackColor = RpTheme.colors.success,
                )
            )
        }

        // 5. Wake word selekcija — prikazuje se samo ako je uključen i mikrofon dozvoljen
        if (voiceEnabled && micGranted) {
            Spacer(Modifier.height(RpTheme.spacing.xl))
            Text("Izaberi frazu za aktivaciju:",
                color = getWhiteText(), style = RpTheme.type.body)
            Spacer(Modifier.height(RpTheme.spacing.md))

            // Keys are compared against selectedWake, so keys must be unique; two equal keys would
            // both show as selected.
            WAKE_WORD_OPTIONS.forEach { (key, label) ->
                val isSelected = selectedWake == key
                WakeWordOption(
                    label    = label,
                    selected = isSelected,
                    onClick  = { selectedWake = key },
                )
                Spacer(Modifier.height(RpTheme.spacing.sm))
            }

            Text(
                "Izgovorite ovu frazu i navigator će se javiti. Može se promeniti u Podešavanjima.",
                color     = getMutedText(),
                textAlign = TextAlign.Center,
                style     = RpTheme.type.caption,
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)) {
            SkipButton(
                "← Nazad",
                onClick = { onBack() })
            ActionButton(
                "Dalje →",
                onClick = { onNext(voiceEnabled && micGranted, selectedWake) }
            )

        }
    }
}

/**
 * Pairs are key to label. The key is what onNext receives and what selection compares on; the
 * label is only shown. Order matters because the first entry is the default.
 */
private val WAKE_WORD_OPTIONS = listOf(
    "kapetan zove navigatora"    to "Kapetan zove navigatora",
    "kapetan zove prvog oficira" to "Kapetan zove prvog oficira",
)
