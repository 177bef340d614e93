/*
 * Reads the voice assistant model name from each Preferences snapshot and emits it downstream, so
 * every snapshot yields exactly one String.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceAssistantModelFlowCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no model has been stored, the fixed default name below is emitted, so downstream
        // never receives null.
        val model = value[repository.VOICE_ASSISTANT_MODEL_KEY]
            ?: "gemini-3.1-flash-lite"
        downstream.emit(model)
    }
}
