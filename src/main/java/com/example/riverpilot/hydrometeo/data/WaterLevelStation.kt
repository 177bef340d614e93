/*
 * Holds one gauge station's reading as Gson parses it: the level with its warning and danger
 * thresholds, optional change, flow and temperature, and the station's position.
 */
package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields mark values a station may not report, while the level, thresholds and
 * coordinates fall back to 0. Because hasCoords defaults to true, lat and lon of 0.0 alone do not
 * show that the position is absent.
 */
data class WaterLevelStation(
    @SerializedName("name") val name: String = "",
    @SerializedName("river") val river: String = "",
    @SerializedName("hm_id") val hmId: String? = null,
    @SerializedName("level") val level: Int = 0,
    @SerializedName("change_cm") val changeCm: Int? = null,
    @SerializedName("flow_m3s") val flowM3s: Double? = null,
    @SerializedName("water_temp_c") val waterTempC: Double? = null,
    @SerializedName("trend") val trend: String = "stable",
    @SerializedName("warning") val warning: Boolean = false,
    @SerializedName("warning_level") val warningLevel: Int = 0,
    @SerializedName("danger_level") val dangerLevel: Int = 0,
    @SerializedName("updated_at") val updatedAt: String = "",
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("has_coords") val hasCoords: Boolean = true,
)
