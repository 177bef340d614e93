/*
 * Turns each Preferences snapshot from upstream into the demo mode flag stored under the
 * repository's key.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DemoModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { preferences ->
            val demoMode = preferences[repository.DEMO_MODE_KEY] ?: false
            collector.emit(demoMode)
        }
    }
}
