/*
 * Converts a stored zoom string into a bounded Double for each preference snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultMapZoomFlowCollector(
    private val downstream: FlowCollector<Double>,
    private val repository: AppRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing or unparsable text becomes 16.0, e.g. "abc" gives null and then 16.0.
        val parsed = value[repository.DEFAULT_MAP_ZOOM_KEY]?.toDoubleOrNull() ?: 16.0
        // The value is clamped to 0.0..18.0, so a stored "25" emits 18.0 and "-3" emits 0.0.
        downstream.emit(parsed.coerceIn(0.0, 18.0))
    }
}
