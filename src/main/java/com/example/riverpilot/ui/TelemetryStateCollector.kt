/*
 * Mirrors each emitted telemetry state into the dashboard UI state, copying the battery, cell,
 * charging, sonar, charge-history, connection and source fields one by one and also keeping the
 * whole value in telemetryState. Every emission overwrites all of these fields, so they follow the
 * latest telemetry. Dashboard fields not listed here, such as the vessel, favorites or contrast
 * settings written by the other collectors, are carried over unchanged by copy.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.telemetry.data.TelemetryState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TelemetryStateCollector(private val vm: AppViewModel) : FlowCollector<TelemetryState> {
    override suspend fun emit(value: TelemetryState) {
        // update retries this lambda if another collector changed the state in the meantime, so
        // that collector's write is not lost.
        vm._uiState.update { state: DashboardState ->
            state.copy(
                voltage = value.voltage,
                current = value.current,
                percentage = value.percentage,
                temperature = value.temperature,
                cellVoltages = value.cellVoltages,
                chargingEnabled = value.chargingEnabled,
                dischargingEnabled = value.dischargingEnabled,
                isBalancing = value.isBalancing,
                wifiSignal = value.wifiSignal,
                cycleCount = value.cycleCount,
                sonarDepthM = value.sonarDepthM,
                isShallowWater = value.isShallowWater,
                isSonarEnabled = value.isSonarEnabled,
                criticalDepthM = value.criticalDepthM,
                showStartSonarPrompt = value.showStartSonarPrompt,
                lastChargeDuration = value.lastChargeDuration,
                lastChargeSocDelta = value.lastChargeSocDelta,
                lastChargeCRate = value.lastChargeCRate,
                lastUpdate = value.lastUpdate,
                isConnected = value.isConnected,
                error = value.error,
                telemetrySource = value.telemetrySource,
                sonarSource = value.sonarSource,
                telemetryState = value
            )
        }
    }
}
