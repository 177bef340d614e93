/*
 * Forwards each emitted critical depth, unchanged, to the telemetry view model's
 * updateCriticalDepth.
 */
package com.example.riverpilot.ui

import kotlinx.coroutines.flow.FlowCollector

class CriticalDepthCollector(private val viewModel: AppViewModel) : FlowCollector<Double> {
    override suspend fun emit(value: Double) { viewModel.telemetryVM.updateCriticalDepth(value) }
}
