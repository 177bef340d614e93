package com.example.riverpilot.hydrometeo.data

/** Kompletno hidrometeo stanje */
data class HydrometeoState(
    val weather: WeatherInfo = WeatherInfo(),
    val riverAlerts: List<NavigationAlert> = emptyList(),
    val waterLevelStations: List<WaterLevelStation> = emptyList(),
    val riverBridges: List<RiverBridge> = emptyList(),
    val riverClearances: List<RiverClearance> = emptyList(),
    val aisVessels: List<AisVessel> = emptyList(),
    val riverDataMeta: RiverDataMeta? = null,
    val iencFeatures: List<IencFeature> = emptyList(),
)
