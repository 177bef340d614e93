/*
 * Maps each preferences snapshot to the stored vessel registration string and forwards it
 * downstream.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VesselRegCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset registration is emitted as an empty string.
        collector.emit(value[repository.VESSEL_REG_KEY] ?: "")
    }
}
