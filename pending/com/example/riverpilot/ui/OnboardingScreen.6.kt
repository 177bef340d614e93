package com.example.riverpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.example.riverpilot.designsystem.RpTheme

// ── Captain name ──────────────────────────────────────────────

@Composable
private fun StepCaptain(initial: String, onNext: (String) -> Unit, onSkip: () -> Unit) {
    // Seeded once from initial; remember ignores later changes to initial while this step stays in
    // composition, so a new initial value won't overwrite what the user typed.
    var name by remember { mutableStateOf(initial) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "Kako Vas zovemo, kapetane?",
            color     = whiteText,
            textAlign = TextAlign.Center,
            style     = RpTheme.type.titleLarge,
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))
        Text(
            "Navigator će Vam se obraćati ovim imenom. " +
            "Možete uneti pravo ime, nadimak ili titulu.",
            color     = mutedText,
            textAlign = TextAlign.Center,
            style     = RpTheme.type.body,
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))
        OnboardingTextField(
            value       = name,
            onValueChange = { name = it },
            label       = "Vaše ime ili nadimak",
            placeholder = "npr. Zoran, Kap. Petar...",
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Ovo ime ostaje isključivo na Vašem uređaju.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        Row(
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            // Skip passes nothing back, so any typed name is dropped and the caller decides what
            // name to use.
            SkipButton("Preskoči", onClick = { onSkip() })
            // Trims only when leaving the step, so typing spaces stays undisturbed.
            // Whitespace-only input reaches onNext as an empty string, and no check here stops it.
            ActionButton("Dalje →", onClick = { onNext(name.trim()) })
        }
    }
}
