/*
 * Forwards the stored voice assistant prompt for each preference snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceAssistantPromptFlowCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as an empty string, never null.
        downstream.emit(value[repository.VOICE_ASSISTANT_PROMPT_KEY] ?: "")
    }
}
