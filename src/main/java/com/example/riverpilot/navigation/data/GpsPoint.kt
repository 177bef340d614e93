/*
 * One recorded position fix tied to a session; its timestamp defaults to construction time.
 */
package com.example.riverpilot.navigation.data

data class GpsPoint(
    val sessionId: Long = 0L,
    val timestamp: Long = System.currentTimeMillis(),
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speedKh: Float = 0.0f,
    val bearing: Float = 0.0f
)
