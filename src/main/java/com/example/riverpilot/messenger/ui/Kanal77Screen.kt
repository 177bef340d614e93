/*
 * Builds the Kanal 77 hub from the view model's state flows. It collects license, groups, pending
 * invites, contacts and unread counts, and calls the four load and refresh methods whenever the
 * license key changes to a non-null value. A header row leads back, to the group settings and to
 * group creation. A single lazy list then stacks three sections: the invites (only when there are
 * any), the user's groups with per-group unread badges, and the accepted contacts with direct
 * unread badges. Every tap goes out through a callback, so navigation stays with the caller.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel

/**
 * The Kanal 77 tab: pending group invites, the user's groups with their unread counts, the
 * accepted contacts for direct chats, and the ways to the group settings and group creation.
 */
@Composable
fun Kanal77Screen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onOpenDirectChat: (key: String, name: String) -> Unit,
    onOpenGroupConfig: () -> Unit,
    onOpenCreateGroup: () -> Unit,
    onOpenGroupChat: (groupId: String, groupName: String) -> Unit,
    onOpenGroupDetail: (groupId: String) -> Unit,
) {
    val licenseInfo by viewModel.licenseInfo.collectAsState()
    val myGroups by viewModel.myGroups.collectAsState()
    val pending by viewModel.messengerPending.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    val unread by viewModel.unreadCounts.collectAsState()
    // Keyed on the license key, so the loads run on first composition and again only when the key
    // changes. With a null key nothing is loaded, and the lists show whatever the flows already
    // hold.
    LaunchedEffect(licenseInfo?.key) {
        if (licenseInfo?.key != null) {
            viewModel.loadGroups()
            viewModel.loadContacts()
            viewModel.checkMessengerPending()
            viewModel.refreshUnreadCounts()
        }
    }
    Column(Modifier.fillMaxSize().background(MessengerColors.marineBlue)) {
        Row(Modifier.fillMaxWidth().padding(RpTheme.spacing.xs), verticalAlignment = Alignment.CenterVertically) {
            BackChevron(onClick = onBack)
            Text("Kanal 77", color = MessengerColors.seaCyan, style = RpTheme.type.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenGroupConfig) { Text("Grupe", color = MessengerColors.seaCyan) }
            TextButton(onClick = onOpenCreateGroup) { Text("+ Nova", color = MessengerColors.seaCyan) }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = RpTheme.spacing.md)) {
            // The invites title and cards appear only for at least one pending invite. Their item
            // keys get an "invite-" prefix so they cannot collide with the bare group ids used as
            // keys further down in the same list, since a lazy list needs unique keys.
            if (pending.pendingGroupInvites.isNotEmpty()) {
                item { SectionTitle("Pozivnice") }
                items(pending.pendingGroupInvites, key = { "invite-" + it.id }) { group ->
                    Card(Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs),
                        colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) { GroupInviteCardContent(group, viewModel) }
                }
            }
            item { SectionTitle("Moje grupe") }
            // An empty group list still shows its section title, followed by this placeholder
            // line.
            if (myGroups.isEmpty()) item { Text("Još niste ni u jednoj grupi.", color = MessengerColors.mutedText, style = RpTheme.type.body) }
            // The unread count comes from viewModel.unreadForGroup, not from the collected unread
            // map that the contacts section below reads.
            items(myGroups, key = { it.id }) { group ->
                GroupRow(group, viewModel.unreadForGroup(group.id), onOpenGroupChat, onOpenGroupDetail)
            }
            item { SectionTitle("Privatni razgovori") }
            // Only contacts whose status is exactly "accepted" are listed. Their keys carry a
            // "contact-" prefix for the same uniqueness reason. Unlike the groups section, this
            // one shows no placeholder when the filtered list is empty.
            items(contacts.filter { it.status == "accepted" }, key = { "contact-" + it.key }) { c ->
                val count = unread.direct[c.key] ?: 0
                // The tap passes the contact's key and captain name as they are. The name may be
                // blank, because the row below falls back to the key for display only.
                Card(Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs).clickable { onOpenDirectChat(c.key, c.captain) },
                    colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) {
                    Row(Modifier.padding(RpTheme.spacing.md), verticalAlignment = Alignment.CenterVertically) {
                        Text(c.captain.ifBlank { c.key }, color = RpTheme.colors.textPrimary, style = RpTheme.type.body, modifier = Modifier.weight(1f))
                        // The badge appears only for a positive count. A contact missing from
                        // unread.direct counts as 0.
                        if (count > 0) UnreadBadge(count)
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Bold label text in the muted colour, with medium spacing above and extra-small spacing
    // below, so each heading sits closer to its own rows.
    Text(text, color = MessengerColors.mutedText, style = RpTheme.type.label.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(top = RpTheme.spacing.md, bottom = RpTheme.spacing.xs))
}

@Composable
private fun GroupRow(group: GroupInfo, unread: Int, onOpenGroup: (String, String) -> Unit, onGroupInfo: (String) -> Unit) {
    // The card click and the 💬 button both wrap onOpenGroup with this group, while the ℹ️ button
    // wraps onGroupInfo instead.
    Card(Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.xs).clickable(onClick = OpenGroupItemAction(onOpenGroup, group)),
        colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)) {
        Row(Modifier.padding(RpTheme.spacing.md), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            Column(Modifier.weight(1f)) {
                Text(group.name, color = RpTheme.colors.textPrimary, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
                Text("${group.memberCount} članova", color = MessengerColors.mutedText, style = RpTheme.type.caption)
            }
            // Shown only for a positive count, between the name column and the two buttons.
            if (unread > 0) UnreadBadge(unread)
            TextButton(onClick = OpenGroupAction(onOpenGroup, group)) { Text("💬") }
            TextButton(onClick = GroupInfoAction(onGroupInfo, group)) { Text("ℹ️") }
        }
    }
}

/** The count of unread messages, in the accent colour. */
@Composable
internal fun UnreadBadge(count: Int) {
    // The full count is shown with no cap, so larger numbers widen the badge. Background comes
    // before padding in the modifier chain, so the horizontal padding lies inside the coloured
    // circle shape, which gives a rounded pill.
    Text("$count", color = RpTheme.colors.onAccent, style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.background(MessengerColors.seaCyan, androidx.compose.foundation.shape.CircleShape).padding(horizontal = RpTheme.spacing.sm))
}
