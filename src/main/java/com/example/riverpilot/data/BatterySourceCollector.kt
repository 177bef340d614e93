/*
 * Turns each Preferences snapshot into a string for the downstream collector: the
 * BATTERY_SOURCE_KEY value, or "LOCAL_SSE" when that key is unset.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BatterySourceCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[repository.BATTERY_SOURCE_KEY] ?: "LOCAL_SSE"
        )

    }
}
