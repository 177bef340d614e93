/*
 * Holds one IENC feature read from JSON through the Gson keys and maps its type string to a
 * Serbian label and a marker emoji. Types that match none of the four known values get a generic
 * label and a pin.
 */
package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * IENC navigational feature — locks, ports, berths, and speed zones.
 */
data class IencFeature(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String = "", // "lock" | "port" | "berth" | "speed_zone"
    @SerializedName("name") val name: String = "",
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("isrs") val isrs: String? = null,
    @SerializedName("max_speed_kph") val maxSpeedKph: Int? = null,
    @SerializedName("description") val description: String? = null,
) {
    /**
     * Matching is exact and case-sensitive, so "Lock" falls to "IENC".
     */
    fun typeLabel(): String = when (type) {
        "lock" -> "Prevodnica"
        "port" -> "Luka"
        "berth" -> "Pristanište"
        "speed_zone" -> "Ograničenje brzine"
        else -> "IENC"
    }

    fun markerIcon(): String = when (type) {
        "lock" -> "🔒"
        "port" -> "⚓"
        "berth" -> "🛟"
        "speed_zone" -> "🚦"
        else -> "📍"
    }

    /**
     * Drops features where either coordinate is exactly 0.0, which is also the default when lat or
     * lon is absent.
     */
    val isValid: Boolean get() = lat != 0.0 && lon != 0.0
}
