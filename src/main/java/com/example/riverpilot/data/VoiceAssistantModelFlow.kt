package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Delegates each upstream emission to VoiceAssistantModelFlowCollector, which receives the downstream
 * collector and the repository.
 */
class VoiceAssistantModelFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    /**
     * A new collector is made on every collect call, so each subscriber runs the upstream and maps
     * it on its own.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(VoiceAssistantModelFlowCollector(collector, repository))
    }
}
