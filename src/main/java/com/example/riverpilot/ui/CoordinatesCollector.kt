/*
 * Turns each dashboard state into a coordinate pair, latitude first and longitude second, and
 * emits it to the wrapped collector.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.DashboardState
import kotlinx.coroutines.flow.FlowCollector

class CoordinatesCollector(private val collector: FlowCollector<Pair<Double, Double>>) :
    FlowCollector<DashboardState> {
    override suspend fun emit(
        value: DashboardState
    ) {
        collector.emit(value.run { latitude to longitude })
    }
}
