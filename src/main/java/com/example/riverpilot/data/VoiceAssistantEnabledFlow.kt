/*
 * Turns a preferences flow into a boolean flow telling whether the voice assistant is switched on.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

    class VoiceAssistantEnabledFlow(
        private val flow: Flow<Preferences>,
        private val repository: AppRepository
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            // Each collect call starts its own upstream collection, so nothing is cached or shared
            // between collectors.
            flow.collect(VoiceAssistantEnabledFlowCollector(collector, repository))
        }
    }
