/*
 * Forwards each Preferences snapshot's VESSEL_SIZE_KEY value downstream, or "MEDIUM" when it is
 * unset, giving the same output as VesselSizeCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferenceStringCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.VESSEL_SIZE_KEY] ?: "MEDIUM")
    }
}
