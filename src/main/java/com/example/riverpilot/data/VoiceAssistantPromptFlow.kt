/*
 * Turns a stream of preference snapshots into a stream of voice assistant prompt strings, handing
 * each snapshot to VoiceAssistantPromptFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceAssistantPromptFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the given collector anew, so no state is shared between
        // collections.
        upstream.collect(
            VoiceAssistantPromptFlowCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
