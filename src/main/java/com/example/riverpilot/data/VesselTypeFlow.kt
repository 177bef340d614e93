/*
 * Turns each Preferences snapshot from upstream into the vessel type name stored under the
 * repository's key.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VesselTypeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { preferences ->
            val vesselType = preferences[repository.VESSEL_TYPE_KEY] ?: "SMALL_BOAT"
            collector.emit(vesselType)
        }
    }
}
