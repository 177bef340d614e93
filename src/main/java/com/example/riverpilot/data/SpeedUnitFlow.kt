/*
 * Turns a stream of preference snapshots into speed unit strings by wrapping each downstream
 * collector in a SpeedUnitFlowCollector.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpeedUnitFlow(
    private val flow: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SpeedUnitFlowCollector(collector, repository))
    }
}
