/*
 * A cold Flow of the voice assistant prompt version. Each collect subscribes to the Preferences
 * flow via VoiceAssistantPromptVersionFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VoiceAssistantPromptVersionFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(VoiceAssistantPromptVersionFlowCollector(collector, repository))
    }
}
