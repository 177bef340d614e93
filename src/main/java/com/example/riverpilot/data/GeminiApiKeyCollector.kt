/*
 * Maps each preferences snapshot to the stored Gemini API key and forwards that string to the
 * wrapped collector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GeminiApiKeyCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is emitted as an empty string, not null.
        collector.emit(value[repository.GEMINI_API_KEY_KEY] ?: "")
    }
}
