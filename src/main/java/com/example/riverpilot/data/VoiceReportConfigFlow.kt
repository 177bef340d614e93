/*
 * Adapts a preferences flow into a flow of parsed VoiceReportConfig objects by delegating parsing
 * to VoiceReportConfigCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceReportConfigFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<VoiceReportConfig> {
    override suspend fun collect(collector: FlowCollector<VoiceReportConfig>) {
        // Each collect call wraps the downstream collector and collects upstream afresh.
        upstream.collect(VoiceReportConfigCollector(collector, repository))
    }
}
