/*
 * Presents a dashboard-state flow as a flow of coordinate pairs; each collect call collects the
 * source again and emits one pair per state through a CoordinatesCollector.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.DashboardState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CoordinatesFlow(private val source: Flow<DashboardState>) :
    Flow<Pair<Double, Double>> {
    override suspend fun collect(collector: FlowCollector<Pair<Double, Double>>) {
        source.collect(CoordinatesCollector(collector))
    }
}
