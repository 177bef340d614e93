/*
 * Writes each emitted last-sync value straight into the AppViewModel's _lastSyncTime holder.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LastSyncTimeCollector(private val vm: AppViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) { vm._lastSyncTime.value = value }
}
