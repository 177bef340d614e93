/*
 * Refreshes messenger state by calling loadGroups first and then checkMessengerPending on the held
 * view model.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.ui.AppViewModel

internal class ReloadGroupsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadGroups()
        viewModel.checkMessengerPending()
    }
}
