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

// ─────────────────────────────────────────────
// Ime navigatora
// ─────────────────────────────────────────────

@Composable
private fun StepOfficerName(
    onNext: (String) -> Unit,
    onBack: () -> Unit
) {
    // Nasumična ženska srpska imena za predlog
    val suggestedNames = remember { randomFemaleNames() }

    // Koji je trenutno selektovan: preset ime ili custom ime
    var selected by remember { mutableStateOf(suggestedNames[0]) }
    // The custom text is kept even when a suggested name is chosen, so switching back to the
    // custom option restores what was typed.
    var custom   by remember { mutableStateOf("") }
    // This flag, not the custom text, decides which name counts: a typed name is ignored while a
    // suggested one is selected.
    var useCustom by remember { mutableStateOf(false) }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The first suggested name is preselected, so the step can be finished without typing
        // anything.
        Text("Kako ćete zvati svog navigatora?",
            style = RpTheme.type.titleLarge, color = WhiteText, textAlign = TextAlign.Center)

        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))

        Text(
            "Navigator će se predstavljati ovim imenom. " +
            "Predlažemo tri nasumična ženska srpska imena, " +
            "ali možete uneti i vlastito.",
            style = RpTheme.type.body, color = MutedText, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))

        // Sugerisana imena
        suggestedNames.forEach { name ->
            val isSelected = !useCustom && selected == name
            NameOption(
                label       = name,
                selected    = isSelected,
                onClick     = remember(name) { { selected = name; useCustom = false } }
            )
            Spacer(Modifier.height(RpTheme.spacing.sm))
        }

        // "Vlastito ime" opcija
        NameOption(
            label       = if (custom.isBlank()) "Unesite vlastito ime..." else custom,
            selected    = useCustom,
            onClick     = remember { { useCustom = true } },
            muted       = !useCustom && custom.isBlank()
        )

        // The text field shows only while the custom option is active; its value survives hiding
        // because the state lives above it.
        if (useCustom) {
            Spacer(Modifier.height(RpTheme.spacing.md))
            OnboardingTextField(
                value         = custom,
                onValueChange = remember { { custom = it } },
                label         = "Ime navigatora",
                placeholder   = "npr. Vesna, Marta..."
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Ime navigatora se može uvek promeniti u Podešavanjima → Glasovni asistent.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))

        // Efektivno ime koje ide dalje
        val finalName = if (useCustom) custom.trim() else selected

        // Navigacija
        Row(
            horizontalArrangement  = Arrangement.spacedBy(RpTheme.spacing.md)
        ) {
            SkipButton("← Nazad", remember(onBack) { { onBack() } })
            // The Next button stays disabled while the effective name is blank, so an empty or
            // whitespace-only custom name can never be passed on; the custom value is trimmed
            // before both the check and the callback.
            ActionButton(
                text    = "Dalje →",
                enabled = finalName.isNotBlank(),
                onClick = remember(onNext, finalName) { { onNext(finalName) } }
            )
        }
    }
}
