/*
 * Turns a Preferences flow into a String flow of vessel sizes; each collect call collects source
 * through a new VesselSizeCollector and suspends until source completes.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VesselSizeFlow(
    private val source: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(VesselSizeCollector(collector, repository))
    }
}
