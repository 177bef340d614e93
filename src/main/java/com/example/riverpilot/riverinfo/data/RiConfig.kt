package com.example.riverpilot.riverinfo.data

import com.google.gson.annotations.SerializedName

/** RiverInfo settings from /api/ri/config; defaults apply to keys the server leaves out. */
data class RiConfig(
    @SerializedName("nearby_radius_km") val nearbyRadiusKm: Double = 50.0
)
