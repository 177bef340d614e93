/*
 * Bundles every dataset from one river update; weather and meta may be null, while each list is
 * non-null but may be empty.
 */
package com.example.riverpilot.hydrometeo.data

data class RiverDataResult(
    val weather: WeatherInfo?,
    val waterLevelStations: List<WaterLevelStation>,
    val alerts: List<NavigationAlert>,
    val bridges: List<RiverBridge>,
    val clearances: List<RiverClearance>,
    val vessels: List<AisVessel>,
    val meta: RiverDataMeta?,
)
