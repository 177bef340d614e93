/*
 * Renders a form for creating a messenger group and hands the entered values to
 * AppViewModel.createGroup. Local Compose state holds the name, the optional description, the
 * chosen join policy string and an in-flight flag, and each change recomposes the form. The two
 * JoinPolicyOption cards write one of two fixed policy strings into that state, and the submit
 * button reads all of it. When the view model's callback returns a group, its id goes to
 * onCreated; a null result instead shows an error text under the policy choices.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.ui.AppViewModel

@Composable
fun Kanal77CreateScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit,
    onCreated: (String) -> Unit
) {
    // These fields use plain remember, so they survive recomposition but start empty again
    // whenever this screen leaves composition and comes back.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Holds the exact string passed to createGroup. It starts as "invite_only" and changes only to
    // "invite_only" or "open_request" through the two options below, which compare against the
    // same literals.
    var joinPolicy by remember { mutableStateOf("invite_only") }
    // Set to true on submit and back to false in the view model callback. While true it disables
    // the button and swaps the label for a spinner, so a second tap cannot start a parallel
    // create.
    var isCreating by remember { mutableStateOf(false) }
    // An empty string means no error is shown. Editing the name clears it, while editing the
    // description leaves it visible.
    var errorMsg by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MessengerColors.marineBlue)
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.lg)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = RpTheme.spacing.xl)
        ) {
            BackChevron(onClick = onNavigateBack)
            Text("Nova Kanal 77 grupa", modifier = Modifier.padding(start = RpTheme.spacing.xs), style = RpTheme.type.titleLarge, color = MessengerColors.seaCyan)
        }

        // Naziv
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                errorMsg = ""
            },
            label = { Text("Naziv grupe") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = RpTheme.spacing.md),
            colors = messengerFieldColors()
        )

        // Opis
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Opis (opciono)") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = RpTheme.spacing.lg),
            colors = messengerFieldColors(),
            maxLines = 3
        )

        // Join policy
        Text("Tip pristupa:", style = RpTheme.type.body, color = MessengerColors.mutedText, modifier = Modifier.padding(bottom = RpTheme.spacing.sm))

        Column(
            verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
            modifier = Modifier.padding(bottom = RpTheme.spacing.xl)
        ) {
            JoinPolicyOption(
                selected = joinPolicy == "invite_only",
                title = "🔒 Po pozivu",
                desc = "Samo vi možete pozivati nove članove",
                onClick = { joinPolicy = "invite_only" }
            )
            JoinPolicyOption(
                selected = joinPolicy == "open_request",
                title = "🔓 Otvorena",
                desc = "Kapetani mogu tražiti pristup. Vi odobravate svaki zahtev.",
                onClick = { joinPolicy = "open_request" }
            )
        }

        if (errorMsg.isNotBlank()) {
            Text(errorMsg, color = RpTheme.colors.critical, style = RpTheme.type.body, modifier = Modifier.padding(bottom = RpTheme.spacing.sm))
        }

        // Submit
        Button(
            onClick = {
                if (name.isBlank()) {
                    // This branch handles a click while the name is blank. Under the enabled rule
                    // below, the button is normally already disabled for names such as "   ".
                    errorMsg = "Naziv grupe je obavezan"
                    return@Button
                }
                isCreating = true
                viewModel.createGroup(name.trim(), description.trim(), joinPolicy) { group ->
                    isCreating = false
                    // isCreating is reset before branching, so the button becomes enabled again
                    // after both success and failure. The values were trimmed before the call, so
                    // a name of "  Dunav  " is sent as "Dunav".
                    if (group != null) {
                        onCreated(group.id)
                    } else {
                        // Every null result shows this same text, which states a limit of three
                        // own groups per user. No other reason for a null result is told apart
                        // here.
                        errorMsg = "Žao nam je, jedan korisnik može da kreira max 3 svoje grupe, dok može da bude član u neograničenom broju grupa."
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(RpTheme.dimens.touchComfort),
            enabled = name.isNotBlank() && !isCreating,
            colors = ButtonDefaults.buttonColors(containerColor = MessengerColors.seaCyan, contentColor = MessengerColors.marineBlue)
        ) {
            // While a create is pending, the spinner takes the label's place. At 22.dp it stays
            // inside the button height.
            if (isCreating) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MessengerColors.marineBlue, strokeWidth = 2.dp)
            } else {
                Text("⚓ Kreiraj grupu", style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}

@Composable
private fun JoinPolicyOption(
    selected: Boolean,
    title: String,
    desc: String,
    onClick: () -> Unit
) {
    // The card and its radio button call the same onClick, so a tap anywhere on the option selects
    // it. Selection shows twice: in the radio and in the surfaceVariant container color.
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = if (selected) RpTheme.colors.surfaceVariant else RpTheme.colors.surface)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(RpTheme.spacing.lg)
        ) {
            RadioButton(
                selected = selected,
                onClick = onClick,
                colors = RadioButtonDefaults.colors(selectedColor = MessengerColors.seaCyan)
            )
            Column(modifier = Modifier.padding(start = RpTheme.spacing.sm)) {
                Text(title, style = RpTheme.type.body, color = RpTheme.colors.textPrimary)
                Text(desc, style = RpTheme.type.caption, color = MessengerColors.mutedText)
            }
        }
    }
}
