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

// The StepVessel screen, where the user names the vessel and its registration
// and moves on or back.
@Composable
private fun StepVessel(
    initialName: String,
    initialReg: String,
    onNext: (String, String) -> Unit,
    onBack: () -> Unit
) {
    // remember keys on nothing, so later changes to initialName or initialReg do not reset a field
    // the user is already editing; they are read only on first composition.
    var vName by remember { mutableStateOf(initialName) }
    var vReg  by remember { mutableStateOf(initialReg) }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text("Kako se zove Vaš brod?", style = RpTheme.type.titleLarge, color = WhiteText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))
        Text("Ime broda će biti prikazano u izvještajima i statistikama plovljenja.",
            style = RpTheme.type.body, color = MutedText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.xl))
        OnboardingTextField(vName, { vName = it }, "Ime plovila", "npr. Dalmacija, Neptun...")
        Spacer(Modifier.height(RpTheme.spacing.md))
        // The registration field may stay empty, and onNext then gets an empty string.
        OnboardingTextField(vReg, { vReg = it }, "Registarski broj (nije obavezno)", "npr. BG-1234")
        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Podaci ostaju samo na Vašem uređaju.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md), verticalAlignment = Alignment.Top) {
            // onBack receives nothing typed on this step.
            SkipButton("← Nazad", onClick = onBack)
            // Both values are trimmed only here, so the fields keep what was typed while onNext
            // gets no leading or trailing spaces; "  Neptun " is passed as "Neptun". Nothing
            // blocks an empty name.
            ActionButton("Dalje →", onClick = { onNext(vName.trim(), vReg.trim()) })
        }
    }
}
