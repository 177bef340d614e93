/*
 * A cold Flow of enabled layer names. Each collect starts a fresh collection of the wrapped
 * Preferences flow.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IencEnabledLayersFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each upstream snapshot yields exactly one set downstream, with no deduplication of
        // repeated values.
        flow.collect(IencEnabledLayersFlowCollector(collector, repository))
    }
}
