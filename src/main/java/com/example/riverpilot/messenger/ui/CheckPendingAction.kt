/*
 * A no-argument callback object that only calls checkMessengerPending on the held view model.
 */
package com.example.riverpilot.messenger.ui

import com.example.riverpilot.ui.AppViewModel

internal class CheckPendingAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkMessengerPending()
    }
}
