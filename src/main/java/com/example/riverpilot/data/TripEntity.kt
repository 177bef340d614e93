package com.example.riverpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a daily motor usage summary for trip logging.
 * Each row captures time spent in different speed zones for a single day.
 */
@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey
    val date: String,
    val idleSeconds: Long = 0,
    val speed1Seconds: Long = 0,
    val speed2Seconds: Long = 0,
    val speed3Seconds: Long = 0,
    val speed4Seconds: Long = 0,
    val speed5Seconds: Long = 0,
    val totalRuntime: Long = 0
)
