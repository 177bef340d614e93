/*
 * Maps each Preferences snapshot to the stored vessel name, using a fixed fallback when that key
 * is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VesselNameCollector(
    private val downstream: FlowCollector<String>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback cannot be told apart downstream from a vessel name that was stored with the
        // same value.
        downstream.emit(value[repository.VESSEL_NAME_KEY] ?: "")
    }
}
