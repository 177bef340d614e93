/*
 * Maps each preferences snapshot to the assistant's enabled flag, which reads false when the key
 * is unset.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class VoiceAssistantEnabledFlowCollector(
        private val collector: FlowCollector<Boolean>,
        private val repository: AppRepository
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // The feature stays off until true is stored, and unrelated preference changes emit
            // the flag again.
            collector.emit(value[repository.VOICE_ASSISTANT_ENABLED] ?: false)
        }
    }
