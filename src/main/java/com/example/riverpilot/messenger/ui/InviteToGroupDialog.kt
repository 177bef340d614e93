/*
 * Shows a full-screen dialog for inviting a person into the group identified by groupId, either
 * from the user's accepted contacts or through a captain search. InviteToGroupDialog owns all the
 * state and the AppViewModel calls; ContactsTab and SearchTab are stateless and only draw the
 * values and callbacks they are given. Both tabs share one inviteStatus string with four forms:
 * empty for nothing to show, "sending" while a request is pending, or an "ok:" or "err:" prefix
 * followed by the text to display. The view model's completion callbacks write their results
 * straight back into this remembered state, which triggers recomposition.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ContactInfo
import com.example.riverpilot.messenger.data.SearchResult
import com.example.riverpilot.messenger.ui.MessengerColors.cardBg as CardBg
import com.example.riverpilot.messenger.ui.MessengerColors.errorRed as ErrorRed
import com.example.riverpilot.messenger.ui.MessengerColors.marineBlue as MarineBlue
import com.example.riverpilot.messenger.ui.MessengerColors.mutedText as MutedText
import com.example.riverpilot.messenger.ui.MessengerColors.seaCyan as SeaCyan
import com.example.riverpilot.messenger.ui.MessengerColors.successGreen as SuccessGreen
import com.example.riverpilot.ui.AppViewModel

/**
 * InviteToGroupDialog — invite dialog with two tabs.
 *
 * Tab "👥 Kontakti":   accepted contacts, each with an invite button.
 * Tab "🔍 Pretraži":   search by captain name / vessel / registration →
 *                       result card → invite button (works for non-contacts).
 */
@Composable
fun InviteToGroupDialog(
    viewModel: AppViewModel,
    groupId: String,
    onDismiss: () -> Unit,
) {
    // Collecting the flow as state makes the dialog recompose whenever the contact list changes,
    // so the filtered list and the tab counter stay current.
    val contacts   by viewModel.contacts.collectAsState()
    // The filter runs again on every recomposition and keeps only contacts whose status is exactly
    // "accepted". Its size is also shown in the first tab's label.
    val acceptedDm = contacts.filter { it.status == "accepted" }

    // These values are remembered, so they survive recomposition but reset once the dialog leaves
    // composition. The tab index is 0 for contacts, and any other value selects search.
    var tab                 by remember { mutableIntStateOf(0) }
    var searchCaptain       by remember { mutableStateOf("") }
    var searchVessel        by remember { mutableStateOf("") }
    var searchReg           by remember { mutableStateOf("") }
    var isSearching         by remember { mutableStateOf(false) }
    var searchResult        by remember { mutableStateOf<SearchResult?>(null) }
    var inviteStatus        by remember { mutableStateOf("") }

    // Counts the fields that contain more than whitespace. For example, captain "  ", vessel
    // "Sava" and an empty registration give 1, which is enough to enable the search button. Only a
    // count of 0 blocks searching.
    val searchCriteriaCount = listOf(searchCaptain, searchVessel, searchReg).count { it.isNotBlank() }

    // usePlatformDefaultWidth is turned off so the fractional sizes on the Box are measured
    // against the whole window rather than the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties       = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The Box fills 95% of the width and 85% of the height. The clip comes before the
        // background so the fill follows the rounded corners, and the border is drawn last on the
        // same shape.
        Box(
            modifier         = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(16.dp))
                .background(MarineBlue)
                .border(1.dp, RpTheme.colors.outline, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column {
                // Header
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.background)
                        .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Pozovi u grupu",
                        color      = SeaCyan,
                        style      = RpTheme.type.title.copy(fontWeight = FontWeight.Bold),
                        modifier   = Modifier.weight(1f),
                    )
                    // The 36 dp close target calls the same onDismiss as a tap outside the dialog,
                    // so both ways of closing behave the same.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("✕", color = MutedText, fontSize = 18.sp)
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = RpTheme.colors.outline)

                // Tabs
                TabRow(
                    selectedTabIndex = tab,
                    containerColor   = RpTheme.colors.background,
                    contentColor     = SeaCyan,
                ) {
                    // Selecting the contacts tab clears inviteStatus so that a result from the
                    // search tab is not shown above the contact rows. The search result itself is
                    // left alone here.
                    Tab(
                        selected = tab == 0,
                        onClick  = { tab = 0; inviteStatus = "" },
                        text     = {
                            Text(
                                "👥 Kontakti (${acceptedDm.size})",
                                modifier   = Modifier.padding(vertical = RpTheme.spacing.md),
                                color      = if (tab == 0) SeaCyan else MutedText,
                                style      = RpTheme.type.label.copy(
                                    fontWeight = if (tab == 0) FontWeight.Bold else FontWeight.Normal,
                                ),
                            )
                        },
                    )
                    // Selecting the search tab discards the previous result card and status but
                    // keeps the typed fields, so the user must search again to get a card.
                    Tab(
                        selected = tab == 1,
                        onClick  = { tab = 1; searchResult = null; inviteStatus = "" },
                        text     = {
                            Text(
                                "🔍 Pretraži",
                                modifier   = Modifier.padding(vertical = RpTheme.spacing.md),
                                color      = if (tab == 1) SeaCyan else MutedText,
                                style      = RpTheme.type.label.copy(
                                    fontWeight = if (tab == 1) FontWeight.Bold else FontWeight.Normal,
                                ),
                            )
                        },
                    )
                }

                // Both tabs' onInvite set inviteStatus to "sending" first, and the callback then
                // replaces it with "ok:✓ msg" or "err:✗ msg". On the contacts tab there is a
                // single status line for the whole list, not one per contact. For a search, the
                // untrimmed fields are captured in criteria before the trimmed values are sent,
                // and the comparison in the callback is made against these untrimmed values.
                when (tab) {
                    // ── Tab 1: accepted DM contacts ──────────────────────────────
                    0 -> ContactsTab(
                        accepted     = acceptedDm,
                        inviteStatus = inviteStatus,
                        onInvite     = { contactKey ->
                            inviteStatus = "sending"
                            viewModel.inviteToGroup(groupId, contactKey) { ok, msg ->
                                inviteStatus = if (ok) "ok:✓ $msg" else "err:✗ $msg"
                            }
                        },
                    )

                    // ── Tab 2: search captain ────────────────────────────────────
                    else -> SearchTab(
                        captainName     = searchCaptain,
                        vesselName      = searchVessel,
                        registration    = searchReg,
                        criteriaCount   = searchCriteriaCount,
                        isSearching     = isSearching,
                        searchResult    = searchResult,
                        inviteStatus    = inviteStatus,
                        onCaptainChange = { searchCaptain = it; searchResult = null; inviteStatus = "" },
                        onVesselChange  = { searchVessel = it; searchResult = null; inviteStatus = "" },
                        onRegChange     = { searchReg = it; searchResult = null; inviteStatus = "" },
                        onSearch        = {
                            isSearching   = true
                            searchResult  = null
                            inviteStatus  = ""
                            val criteria  = listOf(searchCaptain, searchVessel, searchReg)
                            viewModel.searchCaptain(
                                searchCaptain.trim(),
                                searchVessel.trim(),
                                searchReg.trim(),
                            ) { result ->
                                isSearching  = false
                                // isSearching is cleared before the result is stored, so the
                                // button is usable again as soon as the card appears.
                                // A result for fields edited meanwhile is dropped.
                                if (criteria == listOf(searchCaptain, searchVessel, searchReg)) searchResult = result
                            }
                        },
                        onInvite        = { targetKey ->
                            inviteStatus = "sending"
                            viewModel.inviteToGroup(groupId, targetKey) { ok, msg ->
                                inviteStatus = if (ok) "ok:✓ $msg" else "err:✗ $msg"
                            }
                        },
                    )
                }
            }
        }
    }
}

// ── Sub-composables ──────────────────────────────────────────────────────────

@Composable
private fun ContactsTab(
    accepted: List<ContactInfo>,
    inviteStatus: String,
    onInvite: (String) -> Unit,
) {
    // With no accepted contacts, the function shows guidance toward the search tab and returns
    // early, so no status line or list is composed.
    if (accepted.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(RpTheme.spacing.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Nemaš prihvaćenih kontakata",
                    color = MutedText,
                    style = RpTheme.type.body,
                )
                Spacer(Modifier.height(RpTheme.spacing.sm))
                Text(
                    "Koristi tab 'Pretraži' za lađare koji nisu u tvom imeniku",
                    color = MutedText,
                    style = RpTheme.type.caption,
                )
            }
        }
        return
    }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
    ) {
        // An empty status and "sending" both hide this item. The ContactsTab rows show no progress
        // indicator, so the text appears only once the invite callback has produced a prefixed
        // value.
        if (inviteStatus.isNotEmpty() && inviteStatus != "sending") {
            item {
                // Only the "ok:" prefix counts as success. Any other finished value is drawn in
                // the error colour.
                val isOk = inviteStatus.startsWith("ok:")
                // substringAfter(":") drops the "ok"/"err" prefix. For example, "err:✗ already a
                // member" is displayed as "✗ already a member".
                Text(
                    inviteStatus.substringAfter(":"),
                    color    = if (isOk) SuccessGreen else ErrorRed,
                    style    = RpTheme.type.label,
                    modifier = Modifier.padding(bottom = RpTheme.spacing.sm),
                )
            }
        }
        // Items are keyed by contactId so rows keep their identity when the list changes, and
        // LazyColumn requires these keys to be unique. The invite itself sends contact.key, not
        // contactId.
        items(accepted, key = { it.contactId }) { contact ->
            ContactInviteRow(contact) { onInvite(contact.key) }
        }
    }
}

/**
 * Draws one contact as a card with an initial avatar, the captain and vessel text, and an invite
 * button that forwards to the lambda the caller bound to this contact.
 */
@Composable
private fun ContactInviteRow(contact: ContactInfo, onInvite: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = RpTheme.spacing.xs),
        colors   = CardDefaults.cardColors(containerColor = CardBg),
    ) {
        Row(
            Modifier.padding(RpTheme.spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(RpTheme.colors.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar shows the first character of the captain's name in upper case, so
                // "marko" becomes "M". An empty name has no first character and falls back to "?".
                Text(
                    contact.captain.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color      = SeaCyan,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(RpTheme.spacing.md))
            Column(Modifier.weight(1f)) {
                // ifBlank also treats a whitespace-only name as missing and shows "?".
                Text(
                    contact.captain.ifBlank { "?" },
                    color = RpTheme.colors.textPrimary,
                    style = RpTheme.type.body,
                )
                // The vessel line is omitted entirely when blank, so the row's height depends on
                // whether a vessel is known.
                if (contact.vessel.isNotBlank()) {
                    Text(
                        "⚓ ${contact.vessel}",
                        color = MutedText,
                        style = RpTheme.type.caption,
                    )
                }
            }
            // The button height uses the theme's minimum touch size so the target stays large
            // enough inside a compact card.
            Button(
                onClick  = onInvite,
                modifier = Modifier.height(RpTheme.dimens.touchMin),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = SeaCyan,
                    contentColor   = MarineBlue,
                ),
                contentPadding = PaddingValues(
                    horizontal = RpTheme.spacing.md,
                    vertical   = RpTheme.spacing.sm,
                ),
            ) {
                Text("Pozovi")
            }
        }
    }
}

/**
 * Draws the search form and result card purely from its parameters. Every edit, search and invite
 * goes back through the callbacks, because the parent owns the state and clears the result and
 * status when a field changes.
 */
@Composable
private fun SearchTab(
    captainName: String,
    vesselName: String,
    registration: String,
    criteriaCount: Int,
    isSearching: Boolean,
    searchResult: SearchResult?,
    inviteStatus: String,
    onCaptainChange: (String) -> Unit,
    onVesselChange: (String) -> Unit,
    onRegChange: (String) -> Unit,
    onSearch: () -> Unit,
    onInvite: (String) -> Unit,
) {
    // The column scrolls because three fields, the button, the hint and a result card can be
    // taller than the dialog's 85% height. The padding comes after verticalScroll, so it scrolls
    // along with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.lg),
        verticalArrangement   = Arrangement.spacedBy(RpTheme.spacing.md),
        horizontalAlignment   = Alignment.Start,
    ) {
        Text(
            "Unesite barem jedan podatak:",
            color = MutedText,
            style = RpTheme.type.caption,
        )

        OutlinedTextField(
            value         = captainName,
            onValueChange = onCaptainChange,
            label         = { Text("Ime kapetana") },
            singleLine    = true,
            modifier      = Modifier.fillMaxWidth(),
            colors        = messengerFieldColors(),
        )
        OutlinedTextField(
            value         = vesselName,
            onValueChange = onVesselChange,
            label         = { Text("Naziv lađe") },
            singleLine    = true,
            modifier      = Modifier.fillMaxWidth(),
            colors        = messengerFieldColors(),
        )
        OutlinedTextField(
            value         = registration,
            onValueChange = onRegChange,
            label         = { Text("Registracija") },
            singleLine    = true,
            modifier      = Modifier.fillMaxWidth(),
            colors        = messengerFieldColors(),
        )

        // The button is enabled only when at least one field is non-blank and no search is
        // pending, which blocks overlapping searchCaptain calls from this button.
        Button(
            onClick  = onSearch,
            modifier = Modifier.fillMaxWidth().height(RpTheme.dimens.touchMin),
            enabled  = criteriaCount >= 1 && !isSearching,
            colors   = ButtonDefaults.buttonColors(
                containerColor = SeaCyan,
                contentColor   = MarineBlue,
            ),
        ) {
            // While a search runs, the label is replaced by a spinner, so the button keeps its
            // size while showing progress.
            if (isSearching) {
                CircularProgressIndicator(
                    Modifier.size(RpTheme.dimens.iconSm),
                    color       = MarineBlue,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("🔍 Pretraži", fontWeight = FontWeight.Bold)
            }
        }

        // This hint is shown only when the button is disabled because all fields are blank. It is
        // not shown during a search.
        if (criteriaCount < 1) {
            Text(
                "Unesite barem jedan kriterijum",
                color = MutedText,
                style = RpTheme.type.caption,
            )
        }

        // The card exists only while searchResult is non-null. The parent clears it on every field
        // edit, on switching to this tab and at the start of each search, so a card always belongs
        // to the current fields.
        searchResult?.let { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors   = CardDefaults.cardColors(containerColor = CardBg),
            ) {
                Column(Modifier.padding(RpTheme.spacing.lg)) {
                    // A found result shows the captain and an invite button. Any other result
                    // shows only result.message in the error colour.
                    if (result.found) {
                        Text(
                            "Pronađen:",
                            color = MutedText,
                            style = RpTheme.type.caption,
                        )
                        Spacer(Modifier.height(RpTheme.spacing.xs))
                        Text(
                            result.captain,
                            color = RpTheme.colors.textPrimary,
                            style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold),
                        )
                        if (result.vessel.isNotBlank()) {
                            Text(
                                "⚓ ${result.vessel}",
                                color = MutedText,
                                style = RpTheme.type.label,
                            )
                        }
                        Spacer(Modifier.height(RpTheme.spacing.md))

                        // This uses the same status decoding as the contacts tab: the prefix is
                        // stripped and only "ok:" is drawn in green.
                        if (inviteStatus.isNotEmpty() && inviteStatus != "sending") {
                            val isOk = inviteStatus.startsWith("ok:")
                            Text(
                                inviteStatus.substringAfter(":"),
                                color    = if (isOk) SuccessGreen else ErrorRed,
                                style    = RpTheme.type.label,
                                modifier = Modifier.padding(bottom = RpTheme.spacing.sm),
                            )
                        }

                        // After a successful invite the button is removed, so a single result card
                        // can send only one successful invitation. Editing any field clears the
                        // status and the card, and a new search is then needed.
                        if (!inviteStatus.startsWith("ok:")) {
                            // The button passes result.key, the identifier returned by the search,
                            // so non-contacts can be invited. It is disabled while the status is
                            // "sending" to prevent a second request.
                            Button(
                                onClick  = { onInvite(result.key) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled  = inviteStatus != "sending",
                                colors   = ButtonDefaults.buttonColors(
                                    containerColor = SeaCyan,
                                    contentColor   = MarineBlue,
                                ),
                            ) {
                                // While sending, an 18 dp spinner replaces the label inside the
                                // disabled button.
                                if (inviteStatus == "sending") {
                                    CircularProgressIndicator(
                                        Modifier.size(18.dp),
                                        color       = MarineBlue,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("✉ Pošalji pozivnicu", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    } else {
                        // A result that was not found carries its explanation in message, which is
                        // shown as it is. There is no invite button in this branch.
                        Text(
                            result.message,
                            color = ErrorRed,
                            style = RpTheme.type.body,
                        )
                    }
                }
            }
        }
    }
}
