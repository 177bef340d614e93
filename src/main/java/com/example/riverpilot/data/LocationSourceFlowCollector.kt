/*
 * Maps each preference snapshot to its stored location source, emitting "PHONE_INTERNAL" whenever
 * nothing is stored under LOCATION_SOURCE_KEY.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocationSourceFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast holds because LocationSourceFlow feeds only Preferences here.
        val prefs = value as Preferences
        val stored = prefs.get(repository.LOCATION_SOURCE_KEY)
        val locationSource = stored ?: "PHONE_INTERNAL"
        collector.emit(locationSource)
    }
}
