/*
 * Turns a Preferences flow into a Double flow; each collect call collects source through
 * CriticalDepthCollector, where parsing and the 1.0 fallback happen.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CriticalDepthFlow(
    private val source: Flow<Preferences>,
    private val repository: AppRepository
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        source.collect(CriticalDepthCollector(collector, repository))
    }
}
