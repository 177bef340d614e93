/*
 * Forwards the stored prompt version from each Preferences snapshot, emitting 0 when
 * VOICE_ASSISTANT_PROMPT_VERSION_KEY is unset.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class VoiceAssistantPromptVersionFlowCollector(
    private val collector: FlowCollector<Int>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.VOICE_ASSISTANT_PROMPT_VERSION_KEY] ?: 0)
    }
}
