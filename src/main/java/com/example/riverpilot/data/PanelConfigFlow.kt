package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to PanelConfig; missing keys or malformed JSON fall back to defaults.
class PanelConfigFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<PanelConfig> {
    /**
     * Delegates to a new collector per call, so nothing is cached or shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<PanelConfig>) {
        upstream.collect(PanelConfigCollector(collector, repository))
    }
}
