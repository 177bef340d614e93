/*
 * Renders a pending group invite inside the caller's ColumnScope as a padded column of text lines
 * followed by an accept/decline button row. Both buttons reach the view model through action
 * objects. Accept responds with true and then reloads groups and pending state. Decline responds
 * with false and then only re-checks pending state. The action objects are remembered per view
 * model and group, so recomposition reuses the same onClick instances while those inputs stay
 * equal.
 */
package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel

// Card body for a pending group invite: name, captain, description and accept/decline buttons.
@Composable
internal fun ColumnScope.GroupInviteCardContent(
    group: GroupInfo,
    viewModel: AppViewModel
) {
    Column(
        modifier = Modifier.padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = group.name,
            color = RpTheme.colors.textPrimary,
            style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold),
        )
        // A blank or whitespace-only owner name drops the captain line entirely, so the label is
        // never shown without a name.
        if (group.ownerName.isNotBlank()) {
            Text(
                text = "Kapetan ${group.ownerName}",
                color = MessengerColors.mutedText,
                style = RpTheme.type.caption,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // This line supplies the gap before the buttons, so with no description the row sits
        // directly under the name or captain line.
        if (group.description.isNotBlank()) {
            Text(
                text = group.description,
                color = MessengerColors.mutedText,
                style = RpTheme.type.caption,
                modifier = Modifier.padding(top = 2.dp, bottom = RpTheme.spacing.sm),
            )
        }
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
        ) {
            // Keyed on both viewModel and group, so a changed group builds a fresh action instead
            // of keeping one bound to the old id.
            val acceptGroupInviteAction =
                remember(viewModel, group) { AcceptGroupInviteAction(viewModel, group) }
            // Both buttons use weight(1f), so they split the row width equally after the sm
            // spacing.
            Button(
                onClick = acceptGroupInviteAction,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MessengerColors.successGreen,
                    contentColor = MessengerColors.marineBlue
                )
            ) { Text("Prihvati") }
            val declineGroupInviteAction =
                remember(viewModel, group) { DeclineGroupInviteAction(viewModel, group) }
            OutlinedButton(
                onClick = declineGroupInviteAction,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RpTheme.colors.critical)
            ) { Text("Odbij") }
        }
    }
}
