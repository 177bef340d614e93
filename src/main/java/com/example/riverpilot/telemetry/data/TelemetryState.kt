/*
 * Holds one immutable snapshot of battery, sonar, connection and last-charge readings, with a
 * default for every field, so an instance built with no arguments is valid before any data
 * arrives.
 */
package com.example.riverpilot.telemetry.data

/**
 * As a data class, changes are made with copy(), which returns a new snapshot. Equality compares
 * every field. The default list has four zero cell voltages, and criticalDepthM starts at 1.0. The
 * three last-charge text fields default to a dash.
 */
data class TelemetryState(
    val voltage: Double = 0.0,
    val current: Double = 0.0,
    val percentage: Double = 0.0,
    val temperature: Double = 0.0,
    val cellVoltages: List<Double> = listOf(0.0, 0.0, 0.0, 0.0),
    val chargingEnabled: Boolean = false,
    val dischargingEnabled: Boolean = false,
    val isBalancing: Boolean = false,
    val wifiSignal: Int = 0,
    val cycleCount: Int = 0,
    // Sonar / depth fields
    val sonarDepthM: Double = 0.0,
    val isShallowWater: Boolean = false,
    val isSonarEnabled: Boolean = false,
    val criticalDepthM: Double = 1.0,
    val showStartSonarPrompt: Boolean = false,
    // Status fields
    val isConnected: Boolean = false,
    val error: String? = null,
    val lastUpdate: Long = 0L,
    val telemetrySource: TelemetrySource = TelemetrySource.LOCAL_SSE,
    val sonarSource: SonarSource = SonarSource.LOCAL_ESP,
    // Last charge session statistics
    val lastChargeDuration: String = "—",
    val lastChargeSocDelta: String = "—",
    val lastChargeCRate: String = "—"
)
