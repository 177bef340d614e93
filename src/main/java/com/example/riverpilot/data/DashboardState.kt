/*
 * Groups battery pack readings, GPS position and voyage progress, route and waypoint data, map and
 * vessel display choices, sonar depth and status, charge history text, and nested telemetry and
 * hydrometeo states into one immutable value. Every property is a val with a default, so a changed
 * state is made with the generated copy(), naming only the fields that change. The generated
 * equals() compares every field, so two states are equal only when all of them match. No field
 * here is computed from another: values such as isShallowWater, dtgKm or etaTimestamp hold
 * whatever the builder of the copy sets.
 */
package com.example.riverpilot.data

import com.example.riverpilot.hydrometeo.data.HydrometeoState
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.GpsPoint
import com.example.riverpilot.navigation.data.NavigationMode
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.Voyage
import com.example.riverpilot.telemetry.data.SonarSource
import com.example.riverpilot.telemetry.data.TelemetrySource
import com.example.riverpilot.telemetry.data.TelemetryState

/**
 * With no arguments this gives a zero state: four cell voltages of 0.0, no route or error (both
 * null), charge history texts shown as "—", and GPS following on. criticalDepthM is the one
 * nonzero number, at 1.0. recenterTrigger and fitTrigger are plain Long values, so only a new
 * value makes a state differ in them.
 */
data class DashboardState(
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
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speedKh: Float = 0f,
    val bearing: Float = 0f,
    val isTracking: Boolean = false,
    val activeVoyage: Voyage = Voyage(),
    val distanceTraveledKm: Double = 0.0,
    val elapsedSeconds: Long = 0L,
    val sogKnots: Double = 0.0,
    val avgSogKnots: Double = 0.0,
    val movingAvgSogKnots: Double = 0.0,
    val selectedNavMode: NavigationMode = NavigationMode.FREE,
    val dtgKm: Double = 0.0,
    val etaTimestamp: Long = 0L,
    val eteSeconds: Long = 0L,
    val waypoints: List<GpsPoint> = emptyList(),
    val isAddingWaypoints: Boolean = false,
    val panelConfig: PanelConfig = PanelConfig(),
    val speedUnit: SpeedUnit = SpeedUnit.KNOTS,
    val mapSource: MapSource = MapSource.OSM_OPENSEAMAP,
    val favoriteLocations: List<FavoriteLocation> = emptyList(),
    val savedRoutes: List<SavedRoute> = emptyList(),

    // Vessel display settings
    val vesselType: VesselType = VesselType.SMALL_BOAT,
    val contrastColor: ContrastColor = ContrastColor.NEON_GREEN,
    val vesselSize: VesselSize = VesselSize.MEDIUM,

    val isFollowingGps: Boolean = true,
    val loadedRouteName: String? = null,
    val totalRouteDistKm: Double = 0.0,
    val isFullscreenMode: Boolean = false,
    val isMapNorthUp: Boolean = false,
    val recenterTrigger: Long = 0L,
    val fitTrigger: Long = 0L,
    val sonarDepthM: Double = 0.0,
    val isShallowWater: Boolean = false,



    val isSonarEnabled: Boolean = false,
    val criticalDepthM: Double = 1.0,
    val showStartSonarPrompt: Boolean = false,

    val dtgToWp1Km: Double = 0.0,

    // Telemetry
    val lastChargeDuration: String = "—",
    val lastChargeSocDelta: String = "—",
    val lastChargeCRate: String = "—",
    val lastUpdate: Long = 0L,
    val isConnected: Boolean = false,
    val error: String? = null,
    val telemetrySource: TelemetrySource = TelemetrySource.LOCAL_SSE,
    val sonarSource: SonarSource = SonarSource.LOCAL_ESP,

    // Region & Data
    val country: Country = Country.SERBIA,
    val telemetryState: TelemetryState = TelemetryState(),
    val hydrometeoState: HydrometeoState = HydrometeoState()
)
