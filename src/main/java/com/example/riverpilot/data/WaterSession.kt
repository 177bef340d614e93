/*
 * Totals for one water session, split into seconds per speed level and idle.
 */
package com.example.riverpilot.data

data class WaterSession(
    val sessionId: Long = System.currentTimeMillis(),
    val dateTimestamp: Long,
    val totalDurationSeconds: Long = 0,
    val speed1Seconds: Long = 0,
    val speed2Seconds: Long = 0,
    val speed3Seconds: Long = 0,
    val speed4Seconds: Long = 0,
    val speed5Seconds: Long = 0,
    val idleSeconds: Long = 0
)
