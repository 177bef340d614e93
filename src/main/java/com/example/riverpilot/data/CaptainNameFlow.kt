/*
 * Turns each Preferences snapshot from upstream into the captain name stored under the
 * repository's key, one string per snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptainNameFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own upstream collection, and a value is emitted even when
        // the stored name is unchanged.
        upstream.collect { preferences ->
            val captainName = preferences[repository.CAPTAIN_NAME_KEY] ?: ""
            collector.emit(captainName)
        }
    }
}
