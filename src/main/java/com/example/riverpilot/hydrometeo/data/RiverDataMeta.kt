/*
 * Records which sources supplied the river data and when it was generated, read by Gson from
 * snake_case JSON keys.
 */
package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so JSON that lacks a key keeps values such as "unavailable".
 */
data class RiverDataMeta(
    @SerializedName("weather_source") val weatherSource: String = "open-meteo",
    @SerializedName("water_level_source") val waterLevelSource: String = "unavailable",
    @SerializedName("alerts_source") val alertsSource: String = "unavailable",
    @SerializedName("generated_at") val generatedAt: String = "",
)
