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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.example.riverpilot.designsystem.RpTheme

// Vessel details step: two text inputs for length and engine power, a privacy note,
// and the back and next buttons.
@Composable
private fun StepVesselDetails(
    initialLength: Double,
    initialPower: Int,
    onNext: (Double, Int) -> Unit,
    onBack: () -> Unit,
) {
    // A length of zero or below starts as an empty field so the placeholder shows instead of
    // "0.0". The value is remembered without keys, so a later change to initialLength does not
    // reset text the user has typed.
    var lenInput by remember { mutableStateOf(if (initialLength > 0) initialLength.toString() else "") }
    // Same rule for power: zero or negative shows the placeholder, and only the first initialPower
    // is used.
    var pwInput  by remember { mutableStateOf(if (initialPower  > 0) initialPower.toString()  else "") }

    Column(
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Top,
    ) {
        Text("Recite nam nešto o plovilu", color = getWhiteText(), style = RpTheme.type.titleLarge,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))

        InfoCard {
            Text("Ovi podaci se koriste za:", color = getWhiteText(), style = RpTheme.type.bodySmall)
            listOf(
                "– Procenu opsega na jednom punjenju",
                "– Layline kalkulator za regate",
                "– Orijentaciju navigacionih poruka (LWD/RWD)",
            ).forEach { item ->
                Text(item,
                    color = getWhiteText(),
                    style = RpTheme.type.bodySmall)
            }
        }
        Spacer(Modifier.height(RpTheme.spacing.xl))

        OnboardingTextField(
            value         = lenInput,
            onValueChange = { lenInput = it },
            label         = "Dužina plovila (metri)",
            placeholder   = "npr. 6.5",
            keyboardType  = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(RpTheme.spacing.md))
        // The Number keyboard is a hint only, so the text can still hold any characters and is
        // parsed only when Next is pressed.
        OnboardingTextField(
            value         = pwInput,
            onValueChange = { pwInput = it },
            label         = "Snaga motora (KW)",
            placeholder   = "npr. 15",
            keyboardType  = KeyboardType.Number,
        )

        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Podaci su isključivo Vaši — nikad se ne šalju trećim licima. Uvek se mogu promeniti u Podešavanjima.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))

        Row(
            verticalAlignment     = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            // Going back does not pass the typed values to the caller, so unsaved edits on this
            // step are dropped.
            SkipButton("← Nazad") { onBack() }
            // The power text goes through toIntOrNull, so an entry like "15.5" becomes 0. Neither
            // value is range-checked here, so a negative number typed by the user reaches onNext
            // as it is.
            ActionButton("Dalje →") {
                // Accept a decimal comma as well as a point; unparsable input becomes 0
                onNext(lenInput.replace(',', '.').toDoubleOrNull() ?: 0.0, pwInput.toIntOrNull() ?: 0)
            }
        }
    }
}
