/*
 * Trip record whose defaults give a random UUID id, FREE mode, INACTIVE status, zero times and
 * totals, and null endpoints.
 */
package com.example.riverpilot.navigation.data

import java.util.UUID

data class Voyage(
    val id: String = UUID.randomUUID().toString(),
    val mode: NavigationMode = NavigationMode.FREE,
    val status: VoyageStatus = VoyageStatus.INACTIVE,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val startLocation: GpsPoint? = null,
    val destinationLocation: GpsPoint? = null,
    val totalDistanceKm: Double = 0.0,
    val averageSpeedKnots: Double = 0.0
)
