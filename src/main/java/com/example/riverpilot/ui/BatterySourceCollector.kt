/*
 * Turns each emitted name into a TelemetrySource, using LOCAL_SSE for any unknown or blank name,
 * then sets sourceReady before applying the mode.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.telemetry.data.TelemetrySource
import kotlinx.coroutines.flow.FlowCollector

internal class BatterySourceCollector(private val vm: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val mode = try { TelemetrySource.valueOf(value) } catch (_: Exception) { TelemetrySource.LOCAL_SSE }
        vm.sourceReady = true
        vm.applyBatterySource(mode)
    }
}
