/*
 * Declines the held group's invite by calling respondGroupInvite with false; its follow-up is
 * CheckPendingAction, which skips loadGroups, unlike accepting.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.ui.AppViewModel

internal class DeclineGroupInviteAction(
    private val viewModel: AppViewModel,
    private val group: GroupInfo
) : () -> Unit {
    override fun invoke() {
        viewModel.respondGroupInvite(group.id, false, CheckPendingAction(viewModel))
    }
}
