package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.example.riverpilot.data.Country
import com.example.riverpilot.designsystem.RpTheme

@Composable
private fun StepCountry(
    selected: Country,
    onNext: (Country) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed by Country.code, so each key must match a code exactly, case included, or that country
    // shows the fallback glyph.
    val flags = mapOf("RS" to "🇷🇸", "HR" to "🇭🇷", "RO" to "🇷🇴", "BA" to "🇧🇦")
    // Local pick, seeded once from selected; later changes to selected do not reset it because
    // remember has no key, and the choice reaches the caller only through onNext.
    var pick by remember { mutableStateOf(selected) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "Gde plovite?",
            color      = getWhiteText(),
            style      = RpTheme.type.titleLarge,
            textAlign  = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.md))
        Text(
            "Odaberite regiju plovidbe. Ovo određuje izvore navigacionih i vremenskih podataka.",
            color     = getMutedText(),
            style     = RpTheme.type.body,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))

        // Rows follow the declaration order of Country.entries.
        Country.entries.forEach { country ->
            val isPicked = country == pick
            // Modifier order matters: the outer padding spaces the rows apart outside the border,
            // clickable covers the bordered area, and the inner padding pads the content inside
            // it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = RpTheme.spacing.xs)
                    .background(
                        if (isPicked) RpTheme.colors.surface else RpTheme.colors.surfaceVariant,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .border(
                        1.dp,
                        if (isPicked) getAccentCyan() else RpTheme.colors.outline,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { pick = country }
                    .padding(
                        horizontal = RpTheme.spacing.lg,
                        vertical   = RpTheme.spacing.lg,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // Codes missing from the flags map, such as any Country entry added later, fall
                // back to the globe glyph instead of failing.
                Text(flags[country.code] ?: "🌍", fontSize = 24.sp)
                Spacer(Modifier.width(RpTheme.spacing.lg))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        country.nativeName,
                        color = if (isPicked) getAccentCyan() else getWhiteText(),
                        style = RpTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Only the first three rivers are listed, joined by commas; an empty list
                    // gives an empty caption line.
                    Text(
                        country.mainRivers.take(3).joinToString(", "),
                        color = getMutedText(),
                        style = RpTheme.type.caption,
                    )
                }
                if (isPicked) {
                    Text("✓", color = getAccentGreen(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        // Passes the current local pick, which may equal selected if the user never tapped a row.
        Button(
            onClick = { onNext(pick) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = getAccentCyan()),
        ) { Text("Nastavi") }
        Spacer(Modifier.height(RpTheme.spacing.md))
        // Back discards the local pick without reporting it.
        TextButton(onClick = onBack) { Text("Nazad") }
    }
}
