/*
 * Adapts a preferences flow into a flow of Gemini API key strings by wrapping each downstream
 * collector in GeminiApiKeyCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GeminiApiKeyFlow(private val upstream: Flow<Preferences>, private val repository: AppRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(GeminiApiKeyCollector(collector, repository))
    }
}
