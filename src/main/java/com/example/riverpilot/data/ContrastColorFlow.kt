/*
 * Turns each Preferences snapshot from upstream into the contrast color name stored under the
 * repository's key.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContrastColorFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { preferences ->
            val contrastColor = preferences[repository.CONTRAST_COLOR_KEY] ?: "NEON_GREEN"
            collector.emit(contrastColor)
        }
    }
}
