/*
 * Shows one messenger group as a Compose screen: a header with the group name, a card with the
 * description, member count and join policy, the member list, and a leave or delete action. The
 * group is first taken from the view model's cached list, then replaced by a detail load that also
 * supplies the members. Remembered local state drives three dialogs (invite, kick confirmation,
 * leave confirmation) and a status line shown after a kick. An ownership flag, derived from the
 * group's owner key and the license key, chooses between leave and delete and decides whether
 * members get kick buttons.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel

@Composable
fun Kanal77InfoScreen(viewModel: AppViewModel, groupId: String, onNavigateBack: () -> Unit, onGroupDeleted: () -> Unit) {
    // Read only inside the effect below, so later changes to the cached list do not update an
    // already shown group.
    val cachedGroups by viewModel.myGroups.collectAsState()
    var group by remember { mutableStateOf<GroupInfo?>(null) }
    var members by remember { mutableStateOf<List<GroupMemberInfo>>(emptyList()) }
    var membersLoaded by remember { mutableStateOf(false) }
    var kickTarget by remember { mutableStateOf<GroupMemberInfo?>(null) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    var showInviteDialog by remember { mutableStateOf(false) }
    var actionMsg by remember { mutableStateOf("") }
    // Becomes an empty string when there is no license info or no key.
    val myKey = viewModel.licenseInfo.collectAsState().value?.key ?: ""

    // Keyed on groupId, so it reruns when the screen shows a different group. The cached entry
    // lets the header show a name before the detail load answers. The callback keeps the cached
    // group when the loaded one is null, but it always replaces members and sets membersLoaded.
    LaunchedEffect(groupId) {
        group = cachedGroups.find { it.id == groupId }
        viewModel.loadGroupDetail(groupId) { g, m ->
            if (g != null) group = g
            members = m; membersLoaded = true
        }
    }

    // While group is null, ownerKey is null and cannot equal the String key, so the non-owner UI
    // shows until a group is known.
    val isOwner = group?.ownerKey == myKey

    Column(Modifier.fillMaxSize().background(MessengerColors.marineBlue)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = RpTheme.spacing.xs, vertical = RpTheme.spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            BackChevron(onClick = onNavigateBack)
            Text(group?.name ?: "Grupa", color = MessengerColors.seaCyan, style = RpTheme.type.titleLarge, modifier = Modifier.weight(1f).padding(start = RpTheme.spacing.sm))
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = RpTheme.spacing.md)) {
            item {
                Card(modifier = Modifier.fillMaxWidth().padding(bottom = RpTheme.spacing.md), colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) {
                    Column(Modifier.padding(RpTheme.spacing.lg)) {
                        // When group is null the safe-call chain yields null, isNullOrBlank is
                        // true and the negation is false, so the !! runs only for a non-null
                        // group.
                        if (!group?.description.isNullOrBlank()) Text(group!!.description, color = RpTheme.colors.textSecondary, style = RpTheme.type.body)
                        Spacer(Modifier.height(RpTheme.spacing.sm))
                        // Holds either an Int or the ellipsis string, so the label reads "👥 3
                        // članova" for three loaded members and "👥 … članova" before loading ends.
                        val count = if (membersLoaded) members.size else "…"
                        // Any joinPolicy other than "open_request" gets the invite-only label, and
                        // so does a null group.
                        val joinLabel = if (group?.joinPolicy == "open_request") "🔓 Otvorena" else "🔒 Po pozivu"
                        Text("👥 $count članova • $joinLabel", color = MessengerColors.mutedText, style = RpTheme.type.label)
                    }
                }
                Text("Članovi", color = MessengerColors.seaCyan, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold), modifier = Modifier.padding(bottom = RpTheme.spacing.sm))
                // Asks the view model to load contacts, then opens the invite dialog.
                TextButton({ viewModel.loadContacts(); showInviteDialog = true }) { Text("➕ Pozovi kapetana", color = MessengerColors.seaCyan, style = RpTheme.type.label) }
                if (!membersLoaded) Text("Učitavanje...", color = MessengerColors.mutedText, style = RpTheme.type.label, modifier = Modifier.padding(vertical = RpTheme.spacing.sm))
            }
            // Each row gets the same ownership flag and key. Kick only records the target; the
            // removal is confirmed in the dialog further down.
            items(members) { m ->
                MemberRow(m, isOwner = isOwner, myKey = myKey, onKick = { kickTarget = m })
            }
            item {
                Spacer(Modifier.height(RpTheme.spacing.lg))
                if (actionMsg.isNotBlank()) Text(actionMsg, color = MessengerColors.successGreen, style = RpTheme.type.label, modifier = Modifier.padding(bottom = RpTheme.spacing.sm))
                if (!isOwner) {
                    OutlinedButton({ showLeaveDialog = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = MessengerColors.errorRed)) { Text("🚪 Napusti grupu") }
                } else {
                    // Deletion is requested straight from this button, and navigation happens only
                    // when the view model invokes the callback.
                    OutlinedButton({ viewModel.deleteGroup(groupId) { onGroupDeleted() } }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = MessengerColors.errorRed)) { Text("🗑 Obriši grupu") }
                }
                Spacer(Modifier.height(RpTheme.spacing.xxl))
            }
        }
    }

    // The dialog gets a lambda that closes it by clearing the flag.
    if (showInviteDialog) InviteToGroupDialog(viewModel, groupId) { showInviteDialog = false }

    // Shown while a kick target is set. On success, members is filtered locally by key instead of
    // being reloaded, and the status message is set. kickTarget is cleared whatever the result,
    // and this happens inside the callback.
    kickTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            confirmButton = { Button({ viewModel.kickMember(groupId, target.key) { ok -> if (ok) { members = members.filter { it.key != target.key }; actionMsg = "✓ ${target.captain} izbačen/a" }; kickTarget = null } }, colors = ButtonDefaults.buttonColors(containerColor = MessengerColors.errorRed)) { Text("Izbaci") } },
            dismissButton = { TextButton({ kickTarget = null }) { Text("Otkaži") } },
            title = { Text("IZBACI KAPETANA") },
            text = { Text("Izbaciti kapetana ${target.captain} iz grupe?", color = RpTheme.colors.textSecondary) },
            containerColor = RpTheme.colors.surfaceVariant
        )
    }

    // The dialog closes as soon as the leave request is made, while onGroupDeleted runs only from
    // the view model's callback.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = { Button({ viewModel.leaveGroup(groupId) { onGroupDeleted() }; showLeaveDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = MessengerColors.errorRed)) { Text("Napusti") } },
            dismissButton = { TextButton({ showLeaveDialog = false }) { Text("Otkaži") } },
            title = { Text("NAPUSTI GRUPU") },
            text = { Text("Napustiti ovu grupu?") },
            containerColor = RpTheme.colors.surfaceVariant
        )
    }
}

/**
 * Renders one member card. The avatar shows the first captain character in upper case, or "?" for
 * an empty name. A crown marks role "owner", and the vessel line appears only when it is not
 * blank.
 */
@Composable
private fun MemberRow(m: GroupMemberInfo, isOwner: Boolean, myKey: String, onKick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs), colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface)) {
        Row(Modifier.padding(RpTheme.spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(CircleShape).background(RpTheme.colors.surfaceVariant), contentAlignment = Alignment.Center) {
                Text(m.captain.firstOrNull()?.uppercaseChar()?.toString() ?: "?", color = MessengerColors.seaCyan, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(RpTheme.spacing.md))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.captain.ifBlank { "?" }, color = RpTheme.colors.textPrimary, style = RpTheme.type.body)
                    if (m.role == "owner") Text(" 👑", fontSize = 12.sp)
                }
                if (m.vessel.isNotBlank()) Text("⚓ ${m.vessel}", color = MessengerColors.mutedText, style = RpTheme.type.caption)
            }
            // The kick button needs all three conditions: the viewer owns the group, the row is
            // not the viewer's own key, and the row's role is not "owner".
            if (isOwner && m.key != myKey && m.role != "owner") TextButton(onKick) { Text("Izbaci", color = MessengerColors.errorRed, style = RpTheme.type.caption) }
        }
    }
}
