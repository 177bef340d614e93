package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Most preko reke na plovnom putu.
 */
data class RiverBridge(
    /** Naziv mosta */
    @SerializedName("name") val name: String = "",
    /** Ime reke ispod mosta */
    @SerializedName("river") val river: String = "",
    /** Širina mosta u metrima (null = nepoznato) */
    @SerializedName("width_m") val widthM: Double? = null,
    /** Tip konstrukcije */
    @SerializedName("bridge_type") val bridgeType: String = "",
    /** Upravitelj */
    @SerializedName("authority") val authority: String = "",
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
)
