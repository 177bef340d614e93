/*
 * Maps each preferences snapshot to one wake word, using a fixed default when the key is unset.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class WakeWordFlowCollector(
        private val collector: FlowCollector<String>,
        private val repository: AppRepository
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Values are not deduplicated, so a change to any other preference emits the same word
            // again.
            collector.emit(value[repository.VOICE_WAKE_WORD_KEY] ?: "kapetane")
        }
    }
