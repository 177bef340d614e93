package com.example.riverpilot.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

/**
 * Order is load-bearing: every class string starts with "I" or "V", so longer prefixes such as
 * "III-IV" must be tested before "III", "II" and finally "I". Input is upper-cased and trimmed
 * first, so " iii-iv" gives "60". Anything unmatched, including an empty string, gets "40".
 */
fun inferDefaultThickness(classStr: String): String {
    val c = classStr.uppercase().trim()
    return when {
        // Mixed classes written with a slash match only by exact equality, not by prefix.
        c.startsWith("III-IV") || c == "III/IV" || c == "IV/III" -> "60"
        c.startsWith("III") -> "45"
        c.startsWith("II-III") || c == "II/III" || c == "III/II" -> "40"
        c.startsWith("II") -> "32"
        c.startsWith("IV-V") || c == "IV/V" || c == "V/IV" -> "80"
        c.startsWith("IV") -> "75"
        // Reached only by strings starting with "I" that no earlier branch took.
        c.startsWith("I") -> "25"
        c.startsWith("V") || c.startsWith("VI") -> "100"
        else -> "40"
    }
}

/**
 * Bounds are inclusive and tested in rising order. With the thickness defaults above: 25 and 32
 * give "90", 40 and 45 give "365", 60 gives "730", and 75, 80 and 100 give "1825". A value of 35
 * still gives "90", while 36 gives "365".
 */
fun inferDefaultDoffInterval(thicknessInt: Int): String {
    return when {
        thicknessInt <= 35 -> "90" // Class I/II
        thicknessInt <= 50 -> "365" // Class III
        thicknessInt <= 70 -> "730" // Class IV
        else -> "1825" // Class V/VI
    }
}

/**
 * Lower-cases first so that only the lowercase letters need replacing. "đ" becomes two letters, so
 * the result can be longer than the input. "Đurđevo" folds to "djurdjevo".
 */
private fun nameSuggestFold(input: String): String =
    input.lowercase()
        .replace("č", "c")
        .replace("ć", "c")
        .replace("ž", "z")
        .replace("š", "s")
        .replace("đ", "dj")
        .trim()

// Share action behind the founder badge.
fun founderBadgeShare(context: Context, seq: Int, landingUrl: String) {
    ShareManager.shareInvite(context, seq, landingUrl)
}

@Composable
private fun OnboardingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // singleLine keeps Enter from inserting newlines into the value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = RpTheme.colors.textMuted) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = getWhiteText(),
            unfocusedTextColor = getWhiteText(),
            cursorColor = getAccentCyan(),
            focusedBorderColor = getAccentCyan(),
            unfocusedBorderColor = RpTheme.colors.outline,
            focusedLabelColor = getAccentCyan(),
            unfocusedLabelColor = getMutedText(),
        ),
    )
}

@Composable
private fun ActionButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(RpTheme.dimens.touchMin),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = getAccentCyan(),
            contentColor = RpTheme.colors.background,
            disabledContainerColor = RpTheme.colors.outline,
        ),
    ) {
        Text(text, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
    }
}

@Composable
private fun SkipButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text)
    }
}

@Composable
private fun BackButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("← Nazad")
    }
}

@Composable
private fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(getCardBg(), RoundedCornerShape(12.dp))
            .padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun InitSetupNote() {
    Text(
        "Inicijalno podešavanje — sve se može promeniti u Podešavanjima.",
        color = RpTheme.colors.info,
        textAlign = TextAlign.Center,
        style = RpTheme.type.caption,
    )
}
