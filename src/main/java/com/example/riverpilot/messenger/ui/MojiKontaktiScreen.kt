/*
 * Shows the user's contacts in three sections. It collects the view model's contact list as state,
 * asks the view model to load it on entry, and splits each emitted list by status and direction.
 * Received pending requests get accept and decline cards, sent pending requests appear muted, and
 * accepted contacts show a presence dot and open a chat with their key and captain. Every accepted
 * row subscribes to its own presence flow. An add button sits in the header, and a second one
 * appears when the list is empty.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ContactInfo
import com.example.riverpilot.ui.AppViewModel

@Composable
fun MojiKontaktiScreen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit,
    onAddContact: () -> Unit,
    onOpenChat: (String, String) -> Unit,
) {
    // Every emission from the contacts flow recomposes the screen, so the three filtered lists
    // below are rebuilt from the latest list each time.
    val contacts by viewModel.contacts.collectAsState()

    // The Unit key runs the load once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadContacts() }

    // Filtering compares exact strings, so a contact whose status or direction matches none of
    // these three filters appears in no section. For example, status "pending" with direction
    // "sent" lands only in the sent list.
    val pending = contacts.filter { it.status == "pending" && it.direction == "received" }
    val sent = contacts.filter { it.status == "pending" && it.direction == "sent" }
    val accepted = contacts.filter { it.status == "accepted" }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(MessengerColors.marineBlue),
    ) {
        Row(Modifier.fillMaxWidth().padding(RpTheme.spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onNavigateBack) {
                Text("← Nazad", color = MessengerColors.seaCyan, style = RpTheme.type.body)
            }
            Text("Moji kontakti", Modifier.weight(1f).padding(start = RpTheme.spacing.sm),
                color = MessengerColors.seaCyan, style = RpTheme.type.titleLarge)
            IconButton(onClick = onAddContact) {
                Icon(Icons.Default.PersonAdd, "Initiate",
                    tint = MessengerColors.seaCyan)
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = RpTheme.spacing.md)) {
            if (pending.isNotEmpty()) {
                item { Text("Zahtjevi za kontakt",
                    Modifier.padding(vertical = RpTheme.spacing.sm), color = MessengerColors.warningAmber,
                    style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold)) }
                // Accept and decline pass only the contactId; the card is removed once the view
                // model's contact list changes status, not by this screen.
                items(pending) { c ->
                    PendingContactCard(c,
                        onAccept = { viewModel.acceptContact(c.contactId) },
                        onDecline = { viewModel.declineContact(c.contactId) })
                }
            }
            // Sent requests reuse ContactCard in muted form, which greys the name and adds an
            // hourglass.
            if (sent.isNotEmpty()) {
                item { Text("Poslani zahtjevi",
                    Modifier.padding(vertical = RpTheme.spacing.sm), color = MessengerColors.mutedText,
                    style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold)) }
                // The empty onClick keeps the card clickable, so a tap gets ripple feedback but
                // does nothing.
                items(sent) { c -> ContactCard(c, muted = true, onClick = {}) }
            }
            if (accepted.isNotEmpty()) {
                // The header shows the accepted count, so three accepted contacts read "Kontakti
                // (3)".
                item { Text("Kontakti (${accepted.size})",
                    Modifier.padding(vertical = RpTheme.spacing.sm), color = MessengerColors.seaCyan,
                    style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold)) }
                // Each accepted row calls presenceFor with its key and collects the result inside
                // the item, so only that row recomposes when its presence changes.
                items(accepted) { c ->
                    val presence by viewModel.presenceFor(c.key).collectAsState()
                    // Only the online flag is passed on, and it decides whether the dot is green
                    // or muted.
                    ContactCard(c, presence = presence.online,
                        onClick = { onOpenChat(c.key, c.captain) })
                }
            }
            // The empty state checks the unfiltered list. A non-empty list whose entries all fall
            // outside the three filters shows neither sections nor this prompt.
            if (contacts.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(RpTheme.spacing.xxl), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Nema kontakta", color = MessengerColors.mutedText, style = RpTheme.type.body)
                        Spacer(Modifier.height(RpTheme.spacing.md))
                        Button(onClick = onAddContact, colors = ButtonDefaults.buttonColors(
                            containerColor = MessengerColors.seaCyan, contentColor = MessengerColors.marineBlue
                        )) { Text("Prihvatite Initiate") }
                    }
                }
            }
        }
    }
}

/**
 * Renders one contact row with a small status dot, the captain's name and an optional vessel line.
 * A blank captain name shows "?" and a blank vessel drops the anchor line. Setting muted greys the
 * name and adds a trailing hourglass, and presence turns the dot green.
 */
@Composable
private fun ContactCard(c: com.example.riverpilot.messenger.data.ContactInfo, muted: Boolean = false, presence: Boolean = false, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) {
        Row(Modifier.padding(RpTheme.spacing.md), verticalAlignment = Alignment.CenterVertically) {
            // A 10 dp box clipped to a circle forms the dot, filled green when presence is true
            // and muted otherwise.
            Box(Modifier.size(10.dp).clip(CircleShape).background(
                if (presence) MessengerColors.successGreen else RpTheme.colors.textMuted))
            Spacer(Modifier.width(RpTheme.spacing.md))
            Column(Modifier.weight(1f)) {
                Text(c.captain.ifBlank { "?" },
                    color = if (muted) MessengerColors.mutedText else RpTheme.colors.textPrimary,
                    style = RpTheme.type.body)
                if (c.vessel.isNotBlank())
                    Text("⚓ ${c.vessel}", color = MessengerColors.mutedText, style = RpTheme.type.caption)
            }
            if (muted) Text("⏳", fontSize = 14.sp)
        }
    }
}

/**
 * Renders an incoming request with the same name and vessel fallbacks as ContactCard. Unlike
 * ContactCard, the card has no click handler, so the only actions are its two buttons.
 */
@Composable
private fun PendingContactCard(
    c: com.example.riverpilot.messenger.data.ContactInfo,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs),
        colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface)) {
        Column(Modifier.padding(RpTheme.spacing.md)) {
            Text(c.captain.ifBlank { "?" }, color = RpTheme.colors.textPrimary, style = RpTheme.type.body)
            if (c.vessel.isNotBlank()) Text("⚓ ${c.vessel}", color = MessengerColors.mutedText, style = RpTheme.type.caption)
            Spacer(Modifier.height(RpTheme.spacing.md))
            Row {
                // The two buttons each take weight 1f, so they split the row's width evenly on
                // either side of the small spacer.
                Button(onClick = onAccept, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MessengerColors.successGreen, contentColor = MessengerColors.marineBlue)) {
                    Text("Prihvati")
                }
                Spacer(Modifier.width(RpTheme.spacing.sm))
                OutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MessengerColors.errorRed)) {
                    Text("Odbij")
                }
            }
        }
    }
}
