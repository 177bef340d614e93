/*
 * Shows a centered activation form where the user types a numeric key and asks AppViewModel to
 * activate it. Two observed flows from the view model drive the screen: licenseValidateState, a
 * string read here as "validating", "error:<message>" or anything else, and licenseInfo, whose
 * non-null value triggers the onLicenseActivated callback. The typed key stays in a remembered
 * keyInput until the Done key or the button passes it to activateLicenseKey. Editing the key while
 * an error is shown asks the view model to clear that error state.
 */
package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.riverpilot.designsystem.RpTheme

@Composable
fun LicenseScreen(viewModel: AppViewModel, onLicenseActivated: () -> Unit) {
    // Both flows are read as Compose state, so each new value the view model emits recomposes the
    // screen and recomputes isValidating and errorMsg below.
    val validateState by viewModel.licenseValidateState.collectAsState()
    val licenseInfo by viewModel.licenseInfo.collectAsState()
    // Held only in composition memory through remember, so the typed key survives recomposition
    // but not removal of this screen from the composition; it starts empty, which keeps the button
    // disabled.
    var keyInput by remember { mutableStateOf("") }

    // Keyed on licenseInfo, so the effect restarts whenever that value changes; a non-null value
    // calls onLicenseActivated, whether it is already present on first composition or arrives
    // after activation. A null value does nothing.
    LaunchedEffect(licenseInfo) {
        if (licenseInfo != null) onLicenseActivated()
    }

    val isValidating = validateState == "validating"
    // Only states that start with "error:" produce a message; for example "error:Key expired"
    // yields "Key expired", while "validating" or null yield null, which hides the error text and
    // removes the field's error styling.
    val errorMsg = validateState?.takeIf { it.startsWith("error:") }?.removePrefix("error:")

    Box(
        Modifier
            .fillMaxSize()
            .background(RpTheme.colors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(bottom = RpTheme.spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("⚓", fontSize = 56.sp, modifier = Modifier.padding(bottom = RpTheme.spacing.sm))
            Text(
                "RiverPilot",
                color = RpTheme.colors.accent,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(
                "Navigacioni sistem za brodare",
                color = RpTheme.colors.textMuted,
                style = RpTheme.type.label,
                modifier = Modifier.padding(top = RpTheme.spacing.xs, bottom = RpTheme.spacing.xxl),
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(RpTheme.colors.surface, RoundedCornerShape(14.dp))
                    .padding(RpTheme.spacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    "LICENCNI KLJUČ",
                    color = RpTheme.colors.textMuted,
                    style = RpTheme.type.overline,
                    modifier = Modifier.padding(bottom = RpTheme.spacing.md),
                )

                // The field is disabled while validating, so the key cannot change during a
                // request. The Done action repeats the button's check (not blank, not validating),
                // because the keyboard action does not share the button's enabled flag.
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { raw ->
                        // Keep only digits, at most six of them
                        keyInput = raw.filter { it.isDigit() }.take(6)
                        if (validateState?.startsWith("error:") == true) {
                            // Clearing happens only while an error is showing, so ordinary typing
                            // never resets a "validating" or other state; once cleared, errorMsg
                            // becomes null on the next recomposition and the red styling goes
                            // away.
                            viewModel.clearLicenseValidateState()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isValidating,
                    label = { Text("Ključ") },
                    placeholder = { Text("000000") },
                    isError = errorMsg != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (keyInput.isNotBlank() && !isValidating)
                                viewModel.activateLicenseKey(keyInput)
                        },
                    ),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = RpTheme.colors.textPrimary,
                        unfocusedTextColor = RpTheme.colors.textPrimary,
                        errorTextColor = RpTheme.colors.textPrimary,
                        focusedContainerColor = RpTheme.colors.surfaceVariant,
                        unfocusedContainerColor = RpTheme.colors.surfaceVariant,
                        errorContainerColor = RpTheme.colors.critical.copy(alpha = 0.15f),
                        focusedBorderColor = RpTheme.colors.accent,
                        unfocusedBorderColor = RpTheme.colors.outline,
                        errorBorderColor = RpTheme.colors.critical,
                    ),
                )

                // Error message
                errorMsg?.let {
                    Text(
                        "✗  $it",
                        color = RpTheme.colors.critical,
                        style = RpTheme.type.body,
                        modifier = Modifier.padding(top = RpTheme.spacing.sm),
                    )
                }

                Spacer(Modifier.height(RpTheme.spacing.lg))

                // Enabled once at least one digit is typed and no validation is running. The key
                // is not padded or length-checked here, so a partial entry such as "123" is sent
                // to activateLicenseKey as is.
                Button(
                    onClick = { viewModel.activateLicenseKey(keyInput) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(RpTheme.dimens.touchMin),
                    enabled = keyInput.isNotBlank() && !isValidating,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RpTheme.colors.success,
                        contentColor = RpTheme.colors.onAccent,
                        disabledContainerColor = RpTheme.colors.success.copy(alpha = 0.2f),
                        disabledContentColor = RpTheme.colors.success.copy(alpha = 0.5f),
                    ),
                ) {
                    // The button content follows the same validating flag: a small spinner
                    // followed by "Provera..." while a request runs, and the bold activation label
                    // otherwise.
                    if (isValidating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(RpTheme.dimens.iconSm),
                            color = RpTheme.colors.onAccent,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(RpTheme.spacing.md))
                        Text("Provera...", style = RpTheme.type.body)
                    } else {
                        Text("Aktiviraj licencu", style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
                    }
                }
            }

            Spacer(Modifier.height(RpTheme.spacing.xl))
            // The embedded newline splits the hint into two lines, and TextAlign.Center centers
            // both lines under the form.
            Text(
                "Ključ dobijate od administratora sistema.\nApp radi i offline nakon aktivacije.",
                color = RpTheme.colors.outline,
                textAlign = TextAlign.Center,
                style = RpTheme.type.caption,
            )
        }
    }
}
