/*
 * Builds the private channel from the view model's flows. It collects license, contacts, unread
 * counts and pending items, and reloads contacts, pending state and unread counts when the license
 * key becomes non-null or changes. The header leads back, to contacts with a badge for pending
 * requests, and to help. Below it, accepted contacts are listed with a presence dot, their vessel
 * and a direct unread badge. Taps go out through onOpenChat with the contact's key and captain
 * name.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.ui.AppViewModel

/**
 * The private channel: the user's contacts with their presence and direct-unread counts, each
 * opening a direct chat, and the ways to the contacts (with the count of requests) and to help.
 */
@Composable
fun PrivatniKanalScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onOpenChat: (key: String, name: String) -> Unit,
    onOpenContacts: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    val licenseInfo by viewModel.licenseInfo.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val unread by viewModel.unreadCounts.collectAsState()
    val pending by viewModel.messengerPending.collectAsState()
    // Same pattern as the Kanal 77 tab but without loadGroups. A null key skips all three calls.
    LaunchedEffect(licenseInfo?.key) {
        if (licenseInfo?.key != null) {
            viewModel.loadContacts()
            viewModel.checkMessengerPending()
            viewModel.refreshUnreadCounts()
        }
    }
    Column(Modifier.fillMaxSize().background(MessengerColors.marineBlue)) {
        Row(Modifier.fillMaxWidth().padding(RpTheme.spacing.xs), verticalAlignment = Alignment.CenterVertically) {
            BackChevron(onClick = onBack)
            Text("Privatni kanal", color = MessengerColors.seaCyan, style = RpTheme.type.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenContacts) {
                Text("Kontakti", color = MessengerColors.seaCyan)
                // The request badge appears only for a positive count, after a small gap from the
                // label.
                if (pending.pendingContactRequests > 0) {
                    Spacer(Modifier.width(RpTheme.spacing.xs))
                    UnreadBadge(pending.pendingContactRequests)
                }
            }
            TextButton(onClick = onOpenHelp) { Text("Pomoć", color = MessengerColors.seaCyan) }
        }
        // Filtered once per composition and used both for the empty message and for the list, so
        // the two always agree.
        val accepted = contacts.filter { it.status == "accepted" }
        // The empty message is drawn above the LazyColumn, which still follows with no items.
        if (accepted.isEmpty()) {
            Text("Još nemate kontakata.", color = MessengerColors.mutedText, style = RpTheme.type.body, modifier = Modifier.padding(RpTheme.spacing.lg))
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = RpTheme.spacing.md)) {
            // Items are keyed by the contact's key, so each row keeps its remembered state,
            // including its presence collection, when the list changes order.
            items(accepted, key = { it.key }) { c ->
                val presence by viewModel.presenceFor(c.key).collectAsState()
                val count = unread.direct[c.key] ?: 0
                Card(Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs).clickable { onOpenChat(c.key, c.captain) },
                    colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) {
                    Row(Modifier.padding(RpTheme.spacing.md), verticalAlignment = Alignment.CenterVertically) {
                        // Green when the contact's presence flow, collected per row from
                        // viewModel.presenceFor, reports online; muted otherwise.
                        Box(Modifier.size(10.dp).background(if (presence.online) MessengerColors.successGreen else MessengerColors.mutedText, CircleShape))
                        Spacer(Modifier.width(RpTheme.spacing.md))
                        Column(Modifier.weight(1f)) {
                            // A blank captain name falls back to the key, and the vessel line
                            // appears only when the vessel is non-blank.
                            Text(c.captain.ifBlank { c.key }, color = RpTheme.colors.textPrimary, style = RpTheme.type.body)
                            if (c.vessel.isNotBlank()) Text("⚓ ${c.vessel}", color = MessengerColors.mutedText, style = RpTheme.type.caption)
                        }
                        // Unlike the presence dot, the badge appears only for a positive count; a
                        // missing key counts as 0.
                        if (count > 0) UnreadBadge(count)
                    }
                }
            }
        }
    }
}
