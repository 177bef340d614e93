/*
 * Maps each preference snapshot to its stored speed unit, emitting "KMH" whenever nothing is
 * stored under the repository's UNIT_KEY.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpeedUnitFlowCollector(
    private val collector: FlowCollector<String>,
    private val repository: AppRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast holds because SpeedUnitFlow feeds only Preferences here.
        val prefs = value as Preferences
        val stored = prefs.get(repository.UNIT_KEY)
        val speedUnit = stored ?: "KMH"
        collector.emit(speedUnit)
    }
}
