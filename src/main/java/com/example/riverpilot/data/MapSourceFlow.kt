/*
 * Turns each Preferences snapshot from upstream into the map source name stored under the
 * repository's key.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapSourceFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { preferences ->
            val mapSource = preferences[repository.MAP_SOURCE_KEY] ?: "OSM_OPENSEAMAP"
            collector.emit(mapSource)
        }
    }
}
