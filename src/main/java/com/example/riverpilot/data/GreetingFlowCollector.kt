/*
 * Maps each preferences snapshot to one greeting string, using a fixed default when the key is
 * unset.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class GreetingFlowCollector(
        private val collector: FlowCollector<String>,
        private val repository: AppRepository
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Values are not deduplicated, so a change to any other preference emits the same
            // greeting again.
            collector.emit(value[repository.VOICE_GREETING_KEY] ?: "Ovde prvi oficir, prijem!")
        }
    }
