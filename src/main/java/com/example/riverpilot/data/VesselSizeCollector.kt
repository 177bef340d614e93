/*
 * Emits the VESSEL_SIZE_KEY string from each Preferences snapshot it receives and uses "MEDIUM"
 * when the key is absent, so downstream values are never null.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VesselSizeCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.VESSEL_SIZE_KEY] ?: "MEDIUM")
    }
}
