/*
 * Shows the user's messenger groups in three tabs: their own groups, public groups to discover,
 * and pending invites. The lists come from view-model state flows and are refreshed once a license
 * key is present. A local tab index (0, 1 or 2) decides which list the single LazyColumn builds.
 * Each entry is drawn by GroupCard, which can show an unread badge and a join button. Navigation,
 * group creation and info screens are left to the caller's callbacks, while join requests and
 * invite acceptance go through the view model.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel
import kotlinx.coroutines.launch

/**
 * Kanal 77: korisnikove grupe, javne grupe i pozivnice, raspoređene u tri taba.
 */
@Composable
fun MojaKanal77Screen(
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenGroup: (groupId: String, groupName: String) -> Unit,
    onGroupInfo: (groupId: String) -> Unit,
    embedded: Boolean = false
) {
    // Each collectAsState subscribes to its flow and recomposes the screen when the flow emits, so
    // the tab labels, badge and lists follow the view model without manual refresh.
    val myGroups by viewModel.myGroups.collectAsState()
    val publicGroups by viewModel.publicGroups.collectAsState()
    val pending by viewModel.messengerPending.collectAsState()
    // The tab index is kept with remember, not rememberSaveable, so it survives recomposition but
    // resets to the first tab when the composition is recreated. Values 0, 1 and 2 match the order
    // of the Tab calls and the when branches below; any other value would render an empty list.
    var tab by remember { mutableStateOf(0) }
    // Read again on every recomposition of pending, and used both for the badge on the third tab
    // and for that tab's list, so the two always agree.
    val pendingInvites = pending.pendingGroupInvites

    // Remembered so the same snackbar host and composition-bound coroutine scope are reused across
    // recompositions; the scope is cancelled when the screen leaves composition, which also
    // cancels any pending join coroutine.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val licenseInfo by viewModel.licenseInfo.collectAsState()

    // Keyed on the license key, so the effect restarts whenever the key changes. A change from
    // null to a value triggers loadGroups and checkMessengerPending. A change back to null
    // restarts the effect, but the null check skips loading, so nothing is fetched while no key
    // exists.
    LaunchedEffect(licenseInfo?.key) {
        if (licenseInfo?.key != null) {
            viewModel.loadGroups()
            viewModel.checkMessengerPending()
        }
    }

    // The Scaffold insets arrive as padding and are applied to the Column, so content stays clear
    // of the snackbar host area.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MessengerColors.marineBlue
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MessengerColors.marineBlue)
                .padding(padding)
        ) {
            // Top bar.
            if (!embedded) {
                // Standalone layout: back chevron, title and create button in one row.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = RpTheme.spacing.xs, vertical = RpTheme.spacing.sm),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BackChevron(onClick = onNavigateBack)
                    // weight(1f) lets the title take all the width left over, which pushes the
                    // create button to the row's end.
                    Text(
                        "Kanal 77",
                        color = MessengerColors.seaCyan,
                        style = RpTheme.type.titleLarge,
                        modifier = Modifier.weight(1f).padding(start = RpTheme.spacing.xs)
                    )
                    Button(
                        onClick = onCreateGroup,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MessengerColors.seaCyan,
                            contentColor = MessengerColors.marineBlue
                        ),
                        contentPadding = PaddingValues(
                            horizontal = RpTheme.spacing.lg,
                            vertical = RpTheme.spacing.sm
                        )
                    ) { Text("+ Nova") }
                }
            } else {
                // Embedded layout has no back button or title, only the create button aligned to
                // the end with tighter vertical padding; the host screen supplies its own header.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = onCreateGroup,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MessengerColors.seaCyan,
                            contentColor = MessengerColors.marineBlue
                        ),
                        contentPadding = PaddingValues(
                            horizontal = RpTheme.spacing.lg,
                            vertical = RpTheme.spacing.xs
                        )
                    ) { Text("+ Nova") }
                }
            }

            // Tabovi.
            TabRow(
                selectedTabIndex = tab,
                containerColor = RpTheme.colors.background,
                contentColor = MessengerColors.seaCyan
            ) {
                // The label shows the live group count, for example three groups render as "Moje
                // (3)".
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = {
                    Text("Moje (${myGroups.size})")
                })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = {
                    Text("Otkrij")
                })
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Pozivnice")
                        // The red count badge appears only when invites exist. It is a fixed 16dp
                        // circle with 9sp text, so a single-digit count such as 4 fits
                        // comfortably.
                        if (pendingInvites.isNotEmpty()) {
                            Spacer(Modifier.width(RpTheme.spacing.xs))
                            Box(
                                modifier = Modifier.size(16.dp).clip(CircleShape)
                                    .background(RpTheme.colors.critical),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "${pendingInvites.size}",
                                    color = RpTheme.colors.textPrimary,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                })
            }

            // One LazyColumn serves all three tabs; switching tab rebuilds its items from the
            // chosen list.
            LazyColumn(
                modifier = Modifier.fillMaxSize()
                    .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm)
            ) {
                when (tab) {
                    0 -> {
                        // The placeholder item and the items call are not exclusive. With an empty
                        // list, items adds nothing, so only the placeholder shows. With a
                        // non-empty list, only the cards show.
                        if (myGroups.isEmpty()) {
                            item {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(RpTheme.spacing.xxl),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        "Nemaš nijednu grupu",
                                        color = MessengerColors.mutedText,
                                        style = RpTheme.type.body
                                    )
                                    Spacer(Modifier.height(RpTheme.spacing.md))
                                    Button(
                                        onClick = onCreateGroup,
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = MessengerColors.seaCyan,
                                            contentColor = MessengerColors.marineBlue
                                        )
                                    ) { Text("+ Napravi prvu grupu") }
                                }
                            }
                        }
                        // unreadForGroup is called during composition for each card that is
                        // composed, and its result drives the badge inside GroupCard.
                        items(myGroups) { g ->
                            GroupCard(
                                g = g,
                                showJoin = false,
                                unread = viewModel.unreadForGroup(g.id),
                                onClick = { onOpenGroup(g.id, g.name) },
                                onInfo = { onGroupInfo(g.id) }
                            )
                        }
                    }
                    // Discover cards pass showJoin = true and no unread count, so the default 0
                    // keeps the unread badge hidden.
                    1 -> {
                        if (publicGroups.isEmpty()) {
                            item {
                                Text(
                                    "Nema javnih grupa od prijatelja.",
                                    color = MessengerColors.mutedText,
                                    style = RpTheme.type.body,
                                    modifier = Modifier.padding(RpTheme.spacing.md)
                                )
                            }
                        }
                        items(publicGroups) { g ->
                            GroupCard(
                                g = g,
                                showJoin = true,
                                onClick = { onOpenGroup(g.id, g.name) },
                                onJoin = {
                                    scope.launch {
                                        // The request is issued inside the launched coroutine from
                                        // the click. showSnackbar suspends until the message is
                                        // dismissed or times out, which is why it runs in that
                                        // coroutine rather than in the click handler itself.
                                        viewModel.requestJoinGroup(g.id)
                                        snackbarHostState.showSnackbar("Zahtev za pridruživanje je poslat")
                                    }
                                },
                                onInfo = { onGroupInfo(g.id) }
                            )
                        }
                    }
                    // Invite tab: an empty placeholder text, then one card per pending invite.
                    2 -> {
                        if (pendingInvites.isEmpty()) {
                            item {
                                Text(
                                    "Nemaš pozivnica.",
                                    color = MessengerColors.mutedText,
                                    style = RpTheme.type.body,
                                    modifier = Modifier.padding(RpTheme.spacing.md)
                                )
                            }
                        }
                        // For invite cards, tapping the card and the Info button do nothing. Only
                        // the join button acts: it builds an AcceptGroupInviteAction for this view
                        // model and group and invokes it at once.
                        items(pendingInvites) { g ->
                            GroupCard(
                                g = g,
                                showJoin = true,
                                onClick = {},
                                onJoin = { AcceptGroupInviteAction(viewModel, g).invoke() },
                                onInfo = {}
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one group as a clickable card. The left column holds name, optional captain and
 * description lines, member count, a policy chip and a role marker. The right column holds an
 * optional unread badge, the Info button and an optional join button.
 */
@Composable
private fun GroupCard(
    g: GroupInfo,
    showJoin: Boolean,
    unread: Int = 0,
    onClick: () -> Unit,
    onJoin: (() -> Unit)? = null,
    onInfo: () -> Unit
) {
    // The whole card is clickable and calls onClick, separately from the Info and join buttons
    // inside it.
    Card(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = RpTheme.spacing.xs)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MessengerColors.cardBg)
    ) {
        Column(modifier = Modifier.padding(RpTheme.spacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        g.name,
                        color = RpTheme.colors.textPrimary,
                        style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold)
                    )
                    // Blank owner names or descriptions, including empty strings, skip their line
                    // entirely instead of leaving an empty gap.
                    if (g.ownerName.isNotBlank()) {
                        Text(
                            "Kapetan ${g.ownerName}",
                            color = MessengerColors.mutedText,
                            style = RpTheme.type.caption,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                    if (g.description.isNotBlank()) {
                        Text(
                            g.description,
                            color = MessengerColors.mutedText,
                            style = RpTheme.type.caption,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = RpTheme.spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "👥 ${g.memberCount}",
                            color = MessengerColors.mutedText,
                            style = RpTheme.type.caption
                        )
                        // joinPolicy is compared literally to "open_request" in three places: chip
                        // background, label and text colour. Any other value, including an empty
                        // or unknown string, gets the info-coloured "Po pozivu" chip, so all three
                        // checks must change together.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (g.joinPolicy == "open_request")
                                        RpTheme.colors.success.copy(alpha = 0.22f)
                                    else
                                        RpTheme.colors.info.copy(alpha = 0.22f)
                                )
                                .padding(horizontal = RpTheme.spacing.sm, vertical = 2.dp)
                        ) {
                            Text(
                                if (g.joinPolicy == "open_request") "🔓 Otvorena" else "🔒 Po pozivu",
                                color = if (g.joinPolicy == "open_request")
                                    MessengerColors.successGreen else RpTheme.colors.info,
                                style = RpTheme.type.caption
                            )
                        }
                        // myRole is matched exactly against "owner", "member" and "pending"; any
                        // other value, including an empty one, shows no role marker.
                        if (g.myRole == "owner") {
                            Text("👑", fontSize = 14.sp)
                        } else if (g.myRole == "member") {
                            Text("✓ Član", color = MessengerColors.successGreen, style = RpTheme.type.caption)
                        } else if (g.myRole == "pending") {
                            Text("⏳ Na čekanju", color = RpTheme.colors.warning, style = RpTheme.type.caption)
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.xs)) {
                    // The badge appears only for positive counts; for example, 5 renders as "5" in
                    // a 22dp cyan circle, while 0 or a negative value hides it.
                    if (unread > 0) {
                        Box(
                            modifier = Modifier.size(22.dp).clip(CircleShape)
                                .background(MessengerColors.seaCyan)
                                .align(Alignment.End),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "$unread",
                                color = RpTheme.colors.onAccent,
                                style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                    // Info is always shown, even when the caller passes a no-op handler, as the
                    // invite tab does.
                    TextButton(onClick = onInfo) {
                        Text("Info", color = MessengerColors.mutedText, style = RpTheme.type.caption)
                    }
                    // The join button needs both flags: the own-groups tab passes showJoin = false
                    // and no onJoin, so it never shows there, while the discover and invite tabs
                    // supply both.
                    if (showJoin && onJoin != null) {
                        Button(
                            onClick = onJoin,
                            modifier = Modifier.height(RpTheme.dimens.touchMin),
                            contentPadding = PaddingValues(horizontal = RpTheme.spacing.md, vertical = 0.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MessengerColors.seaCyan,
                                contentColor = MessengerColors.marineBlue
                            )
                        ) { Text("Pridruži") }
                    }
                }
            }
        }
    }
}
