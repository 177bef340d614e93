/*
 * Holds one live AIS vessel read from JSON through the Gson keys and formats its name, speed and
 * length for display. Missing values get defaults and show as fallback text or a dash.
 */
package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Live AIS vessel position.
 */
data class AisVessel(
    @SerializedName("name") val name: String = "",
    @SerializedName("mmsi") val mmsi: String? = null,
    @SerializedName("speed_kn") val speedKn: Double? = null,
    @SerializedName("course") val course: Double? = null,
    @SerializedName("moving") val moving: Boolean = false,
    @SerializedName("length") val length: Double? = null,
    @SerializedName("beam") val beam: Double? = null,
    @SerializedName("ship_type") val shipType: Int? = null,
    @SerializedName("dangerous") val dangerous: Boolean = false,
    @SerializedName("cones") val cones: Int = 0,
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("dist_km") val distKm: Int = 0,
) {
    /** Display-ready name, falling back to the MMSI or a placeholder when the name is blank. */
    fun displayName(): String = name.ifBlank { mmsi ?: "Nepoznat brod" }

    /**
     * Rounds to one decimal in the default locale, so 7.46 gives "7.5 kn" and the separator may be
     * a comma. A null speed gives "—".
     */
    fun speedText(): String = speedKn?.let { "%.1f kn".format(it) } ?: "—"

    /**
     * A zero or negative length counts as missing, and toInt truncates, so 85.9 shows "85m".
     */
    fun lengthText(): String =
        length?.takeIf { it > 0 }?.let { "${it.toInt()}m" } ?: "—"
}
