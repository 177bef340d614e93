/*
 * Accepts the held group's invite by calling respondGroupInvite with true and passing
 * ReloadGroupsAction as the follow-up callback.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel

internal class AcceptGroupInviteAction(
    private val viewModel: AppViewModel,
    private val group: GroupInfo
) : () -> Unit {
    override fun invoke() {
        viewModel.respondGroupInvite(group.id, true, ReloadGroupsAction(viewModel))
    }
}
