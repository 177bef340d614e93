package com.example.riverpilot.navigation.data

/**
 * A recorded voyage, stored locally as JSON and synced to the server's voyage_logs collection by
 * its [uuid]; [syncedAt] is set once the server holds it. Speeds are in knots, SOC in percent.
 */
data class VoyageLog(
    val id: Long = System.currentTimeMillis(),
    val uuid: String? = null,
    val name: String = "",
    val notes: String = "",
    val departure: String = "",
    val arrival: String = "",
    val startTimestamp: Long = 0L,
    val endTimestamp: Long = 0L,
    val durationSeconds: Long = 0L,
    val distanceKm: Double = 0.0,
    val avgSpeedKnots: Double = 0.0,
    val maxSpeedKnots: Double = 0.0,
    val minSpeedKnots: Double = 0.0,
    val startSoc: Double = 0.0,
    val endSoc: Double = 0.0,
    val avgDepthM: Double = 0.0,
    val minDepthM: Double = 0.0,
    val gpsTrack: List<GpsPoint> = emptyList(),
    val syncedAt: String? = null
)
