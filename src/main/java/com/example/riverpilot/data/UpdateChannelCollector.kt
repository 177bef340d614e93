/*
 * Emits the string stored under repository.UPDATE_CHANNEL_KEY for each Preferences snapshot,
 * falling back to "main" when no channel has been saved.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateChannelCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.UPDATE_CHANNEL_KEY] ?: "main")
    }
}
