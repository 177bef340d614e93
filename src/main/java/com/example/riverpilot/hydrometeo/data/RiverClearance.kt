package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Dubina plovidbe (clearance) na odseku reke.
 */
data class RiverClearance(
    /** Naziv odseka reke */
    @SerializedName("name") val name: String = "",
    /** Raspoloživa dubina u metrima */
    @SerializedName("clearance_m") val clearanceM: Double? = null,
    /** Datum merenja */
    @SerializedName("measured_at") val measuredAt: String? = null,
    /** Početak važenja */
    @SerializedName("date_start") val dateStart: String? = null,
    /** Kraj važenja */
    @SerializedName("date_end") val dateEnd: String? = null,
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
) {
    /** Da li je dubina poznata i manja od 3 m */
    val isLow: Boolean get() = clearanceM != null && clearanceM < 3.0
}
