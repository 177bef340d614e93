/*
 * Stores each emitted update-channel string unchanged in the AppViewModel's _updateChannel holder.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateChannelCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) { vm._updateChannel.value = value }
}
