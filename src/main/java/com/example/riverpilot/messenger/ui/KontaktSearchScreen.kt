/*
 * Lets a user look up a captain by up to three typed details and then send a contact request to
 * the match. All state lives in local remembered variables: the three fields feed the search
 * button, AppViewModel.searchCaptain reports back through a callback that fills the result
 * variables, and the result card reads them. The send-request button only appears after a
 * successful search, and its callback flips the screen to a confirmation line. Editing any field
 * clears the result message, which hides the card until the next search.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.ui.AppViewModel

@Composable
fun KontaktSearchScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit,
) {
    // Every value here uses remember, not rememberSaveable, so the whole search and its result
    // reset when the activity is recreated or the screen leaves composition.
    var captainName    by remember { mutableStateOf("") }
    var vesselName     by remember { mutableStateOf("") }
    var registration   by remember { mutableStateOf("") }
    var isSearching    by remember { mutableStateOf(false) }
    var resultMsg      by remember { mutableStateOf("") }
    var resultOk       by remember { mutableStateOf(false) }
    // Holds the key from the last search result and is the only value passed to
    // sendContactRequest, so the request targets whoever the latest completed search returned.
    var foundKey       by remember { mutableStateOf("") }
    var foundCaptain   by remember { mutableStateOf("") }
    var foundVessel    by remember { mutableStateOf("") }
    // Reset at the start of every search, so a new match can be sent a request even if an earlier
    // one was.
    var requestSent    by remember { mutableStateOf(false) }

    // Whitespace-only input does not count: with "Ana", "  " and "" the count is 1, and the blank
    // vessel field is sent as "" after trim.
    val criteriaCount = listOf(captainName, vesselName, registration).count { it.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MessengerColors.marineBlue)
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier.padding(bottom = RpTheme.spacing.xl),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The back action is delegated to the caller; this screen does no cleanup before
            // leaving.
            TextButton(onClick = onNavigateBack) {
                Text("←", color = MessengerColors.seaCyan, fontSize = 24.sp)
            }
            Text(
                text = "Pronađi kapetana",
                modifier = Modifier.padding(start = RpTheme.spacing.sm),
                color = MessengerColors.seaCyan,
                style = RpTheme.type.titleLarge,
            )
        }

        Text(
            text = "Unesite najmanje 2 od 3 podataka:",
            modifier = Modifier.padding(bottom = RpTheme.spacing.lg),
            color = MessengerColors.mutedText,
            style = RpTheme.type.body,
        )

        // Criteria 1 — Captain name
        OutlinedTextField(
            value = captainName,
            onValueChange = { captainName = it; resultMsg = "" },
            label = { Text("Ime i prezime kapetana") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = RpTheme.spacing.md),
            colors = messengerFieldColors(),
        )

        // Criteria 2 — Vessel name
        OutlinedTextField(
            value = vesselName,
            onValueChange = { vesselName = it; resultMsg = "" },
            label = { Text("Naziv čamca") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = RpTheme.spacing.md),
            colors = messengerFieldColors(),
        )

        // Criteria 3 — Registration
        OutlinedTextField(
            value = registration,
            onValueChange = { registration = it; resultMsg = "" },
            label = { Text("Registarska oznaka") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = RpTheme.spacing.xl),
            colors = messengerFieldColors(),
        )

        // Search button
        val canSearch = criteriaCount >= 1 && !isSearching
        // The button is enabled only when at least one field is non-blank and no search is
        // running, so a second tap cannot start an overlapping search before the callback clears
        // isSearching.
        Button(
            onClick = {
                isSearching = true
                resultMsg   = ""
                requestSent = false
                viewModel.searchCaptain(captainName.trim(), vesselName.trim(), registration.trim()) { result ->
                    isSearching  = false
                    resultOk     = result.found
                    // On a miss the card shows the callback's message as is, so a blank message
                    // leaves resultMsg blank and no card is drawn.
                    resultMsg    = if (result.found)
                        "Pronađen: ${result.captain} / ${result.vessel}"
                    else
                        result.message
                    // These are assigned whether or not the search found anything, so they always
                    // mirror the latest result object.
                    foundKey     = result.key
                    foundCaptain = result.captain
                    foundVessel  = result.vessel
                }
            },
            modifier  = Modifier.fillMaxWidth().height(RpTheme.dimens.touchMin),
            enabled   = canSearch,
            colors    = ButtonDefaults.buttonColors(
                containerColor = MessengerColors.seaCyan,
                contentColor   = MessengerColors.marineBlue,
            ),
        ) {
            // While a search runs, the spinner replaces the label inside the same disabled button
            // instead of adding a separate loading view.
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(RpTheme.dimens.iconSm),
                    color = MessengerColors.marineBlue,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("🔍 Pretraži", fontWeight = FontWeight.Bold)
            }
        }

        // Shown exactly when canSearch is false for lack of input, explaining why the button is
        // disabled.
        if (criteriaCount < 1) {
            Text(
                text = "Unesite barem jedan kriterijum",
                modifier = Modifier.padding(top = RpTheme.spacing.sm),
                color = MessengerColors.mutedText,
                style = RpTheme.type.caption,
            )
        }

        // Result card
        if (resultMsg.isNotBlank()) {
            // Visibility hangs on resultMsg alone, and typing in any field sets it to "", so the
            // card and its send button vanish as soon as the criteria change.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = RpTheme.spacing.lg),
                colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg),
            ) {
                Column(modifier = Modifier.padding(RpTheme.spacing.lg)) {
                    Text(
                        text = resultMsg,
                        color = if (resultOk) MessengerColors.successGreen else MessengerColors.errorRed,
                        style = RpTheme.type.body,
                    )

                    // The send button needs a successful match and no request yet sent; once
                    // requestSent is true it is replaced by the confirmation below.
                    if (resultOk && !requestSent) {
                        Spacer(modifier = Modifier.height(RpTheme.spacing.md))
                        // Only a true result changes state; on false the button stays visible and
                        // can be tapped again.
                        Button(
                            onClick = {
                                viewModel.sendContactRequest(foundKey) { ok ->
                                    if (ok) requestSent = true
                                }
                            },
                            modifier  = Modifier.fillMaxWidth(),
                            colors    = ButtonDefaults.buttonColors(
                                containerColor = MessengerColors.successGreen,
                                contentColor   = MessengerColors.marineBlue,
                            ),
                        ) {
                            Text("📨 Pošalji zahtev za kontakt",
                                fontWeight = FontWeight.Bold)
                        }
                    }

                    // Sits inside the result card, so the confirmation also disappears when a
                    // field edit clears resultMsg.
                    if (requestSent) {
                        Text(
                            text = "✓ Zahtev poslat! Čeka prihvatanje.",
                            modifier = Modifier.padding(top = RpTheme.spacing.sm),
                            color = MessengerColors.successGreen,
                            style = RpTheme.type.label,
                        )
                    }
                }
            }
        }
    }
}
